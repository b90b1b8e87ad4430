/*
 * Exports database records as JSON-array text files on a background thread, with one folder per
 * SQL table and files split on a 1000-record counter. The constructor queries each model type
 * through UIFront in a fixed order into one list, so the records of a type sit next to each other.
 * onPreExecute clears the target folder and doInBackground writes the files. The optional
 * OnFilesGenerated listener hears of each closed file and then of the end of the run. The lite
 * license writes to external storage; other licenses write to the app's files directory.
 */
package fr.zalritia.core.sending;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBArticleDeclinaison;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMAvisArticle;
import fr.zalritia.datas.model.LMBMetaModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LMBModelFileGenerationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Log tag for the folder and file creation messages.
     */
    private static String TAG = "GenerateModelFiles";

    private static final String RC_DATAS_DIRECTORY_PATH = Environment.getExternalStorageDirectory() + "/RoverCash/RC_lite_datas";
    private static final String RC_PATH = CommonsCore.getContext().getFilesDir().getAbsolutePath() + "/RoverCash/RC_datas";
    private List<LMBMetaModel> models;
    /**
     * Threshold compared with the record index in doInBackground to start a new file.
     */
    private static final int nbMaxModels = 1000;
    private OnFilesGenerated onFilesGenerated;
    private Context context;
    private String dataDirPath;

    public LMBModelFileGenerationTask(Context ctx) {
        this(ctx, false);
    }

    /**
     * All records are loaded here, on the calling thread. With all false, only LMBConstructeur,
     * LMBCategArticle, LMBClientCategorie, LMBArticle and LMBClient records are exported. With all
     * true, the remaining lists are appended after them.
     */
    public LMBModelFileGenerationTask(Context ctx, boolean all) {
        this.context = ctx;
        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            dataDirPath = RC_DATAS_DIRECTORY_PATH;
        } else {
            dataDirPath = RC_PATH;
        }
        models = new ArrayList<>();

        // Each list is appended whole, which keeps one table's records contiguous; doInBackground
        // relies on this grouping to open one folder per table.
        List<LMBConstructeur> constructeurs = UIFront.getListOf(new LMBSimpleSelect(LMBConstructeur.class));
        models.addAll(constructeurs);
        List<LMBCategArticle> categArticles = UIFront.getListOf(new LMBSimpleSelect(LMBCategArticle.class));
        models.addAll(categArticles);
        List<LMBClientCategorie> clientCategories = UIFront.getListOf(new LMBSimpleSelect(LMBClientCategorie.class));
        models.addAll(clientCategories);
        List<LMBArticle> articles = UIFront.getListOf(new LMBSimpleSelect(LMBArticle.class));
        models.addAll(articles);
        List<LMBClient> clients = UIFront.getListOf(new LMBSimpleSelect(LMBClient.class));
        models.addAll(clients);
        if (all) {
            List<LMBArticlePhoto> articlePhotos = UIFront.getListOf(new LMBSimpleSelect(LMBArticlePhoto.class));
            models.addAll(articlePhotos);
            List<LMBBlc> blcs = UIFront.getListOf(new LMBSimpleSelect(LMBBlc.class));
            models.addAll(blcs);
            List<LMBCommande> commandes = UIFront.getListOf(new LMBSimpleSelect(LMBCommande.class));
            models.addAll(commandes);
            List<LMBDevis> devis = UIFront.getListOf(new LMBSimpleSelect(LMBDevis.class));
            models.addAll(devis);
            List<LMBVente> ventes = UIFront.getListOf(new LMBSimpleSelect(LMBVente.class));
            models.addAll(ventes);
            List<LMBArticleDeclinaison> articleDeclinaisons = UIFront.getListOf(new LMBSimpleSelect(LMBArticleDeclinaison.class));
            models.addAll(articleDeclinaisons);
            List<LMBCaisse> caisses = UIFront.getListOf(new LMBSimpleSelect(LMBCaisse.class));
            models.addAll(caisses);
            List<LMBCaisseControle> caisseControles = UIFront.getListOf(new LMBSimpleSelect(LMBCaisseControle.class));
            models.addAll(caisseControles);
            List<LMBCaisseMouvement> caisseMouvements = UIFront.getListOf(new LMBSimpleSelect(LMBCaisseMouvement.class));
            models.addAll(caisseMouvements);
            List<LMBTaxe> taxes = UIFront.getListOf(new LMBSimpleSelect(LMBTaxe.class));
            models.addAll(taxes);
            List<LMAvisArticle> avisArticles = UIFront.getListOf(new LMBSimpleSelect(LMAvisArticle.class));
            models.addAll(avisArticles);
        }
    }

    /**
     * Optional; when it is null, the files are still written but no listener is told.
     */
    public void setOnFilesGenerated(OnFilesGenerated onFilesGenerated) {
        this.onFilesGenerated = onFilesGenerated;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Deletes the direct children of the data folder left by a previous run, then recreates
        // the folder with its parents (RoverCash under the files directory is made by nothing else).
        File dataDir = new File(dataDirPath);
        if (dataDir.isDirectory()) {
            String[] children = dataDir.list();
            // File.delete() removes only files and empty folders, so a table subfolder that still
            // holds files stays in place.
            for (int i = 0; i < children.length; i++) {
                new File(dataDir, children[i]).delete();
            }
        }
        dataDir.mkdirs();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // nbFile numbers the files of the current table from 1, and fos is the stream of the
            // file being written; fos is null until the first record.
            int nbFile = 0;
            String currentTable = "";
            String currentDirectoryName = "";
            File currentZipFile = null;
            String currentFileName = "";
            FileOutputStream fos = null;
            for (int i = 0; i < models.size(); i++) {
                LMBMetaModel model = models.get(i);
                // A record starts a new table when none is current yet or when its table name does
                // not match; matches() uses the record's table name as a regular expression.
                if (StringUtils.isBlank(currentTable) || !currentTable.matches(model.getSQLTable())) {
                    if (fos != null) {

                        // Closes the previous table's array before reporting the file, so the
                        // listener only receives complete files.
                        fos.write("]".getBytes());
                        fos.close();
                        notifyFileGeneration(currentZipFile);
                    }
                    currentTable = model.getSQLTable();

                    File directory;
                    currentDirectoryName = dataDirPath + "/" + model.getSQLTable();
                    directory = new File(currentDirectoryName);
                    // mkdir creates only the last level; dataDirPath itself was created in
                    // onPreExecute.
                    directory.mkdir();
                    LMBLog.i(TAG, "Création du dossier : " + currentDirectoryName);

                    nbFile = 1;
                    // For a table named t the files are t1.txt, t2.txt and so on.
                    currentFileName = model.getSQLTable() + nbFile + ".txt";
                    File fileToZip = new File(currentDirectoryName + "/" + currentFileName);

                    currentZipFile = fileToZip;
                    currentZipFile.createNewFile();
                    fos = new FileOutputStream(currentZipFile);

                    LMBLog.i(TAG, "Création du fichier : " + currentZipFile.getName());
                    fos.write("[".getBytes());
                    JSONObject json = new JSONObject(model.getParams());
                    fos.write(json.toString().getBytes());

                } else {
                    // i is the index in the whole model list, not within the table, so a split
                    // happens when that index reaches nbFile × 1000. If the first table holds 2500
                    // records, its files hold indexes 0–999, 1000–1999 and 2000–2499.
                    if (i == nbFile * nbMaxModels) {
                        // Nombre max de modèles atteint : on passe au fichier suivant
                        fos.write("]".getBytes());
                        fos.close();
                        notifyFileGeneration(currentZipFile);

                        nbFile++;
                        currentFileName = model.getSQLTable() + nbFile + ".txt";
                        File fileToZip = new File(currentDirectoryName + "/" + currentFileName);
                        currentZipFile = fileToZip;
                        currentZipFile.createNewFile();
                        fos = new FileOutputStream(currentZipFile);
                        LMBLog.i(TAG, "Création du fichier : " + currentZipFile.getName());
                        fos.write("[".getBytes());
                        JSONObject json = new JSONObject(model.getParams());
                        fos.write(json.toString().getBytes());
                    } else {
                        // Même table : on ajoute le modèle au fichier en cours
                        JSONObject json;
                        json = new JSONObject(model.getParams());
                        // The comma goes before every record except the first in a file, which
                        // keeps the text a valid JSON array.
                        fos.write(",".getBytes());
                        fos.write(json.toString().getBytes());
                    }
                }
            }
            // Closes the last file, which no later table change will close; with an empty model
            // list fos stays null and nothing is written or reported.
            if (fos != null) {
                fos.write("]".getBytes());
                fos.close();
                notifyFileGeneration(currentZipFile);
            }

        } catch (IOException e) {
            // An IOException stops the export at the failing record; files already reported stay
            // reported, and onPostExecute still runs.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Called from doInBackground, so the listener's onSingleFileGenerated runs on the background
     * thread, once for each closed file.
     */
    private void notifyFileGeneration(File file) {
        LMBLog.d(LMBModelFileGenerationTask.class.getSimpleName(), "File generated : " + file.getName());
        if (onFilesGenerated != null) {
            onFilesGenerated.onSingleFileGenerated(file);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        LMBLog.d(LMBModelFileGenerationTask.class.getSimpleName(), "onPostExecute");
        // onPostExecute runs on the main thread after doInBackground returns, whether or not
        // writing failed.
        if (onFilesGenerated != null) {
            onFilesGenerated.onPostExecute();
        }

    }

    /**
     * onSingleFileGenerated is called for each finished file, then onPostExecute once when the
     * task ends.
     */
    public interface OnFilesGenerated {
        void onPostExecute();

        void onSingleFileGenerated(File file);
    }

}
