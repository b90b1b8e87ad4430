package fr.zalritia.core.database;

import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.query.LMBDelete;
import fr.zalritia.core.database.query.LMBInsert;
import fr.zalritia.core.database.query.LMBQuery;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBUpdate;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Traite les {@link LMBQuery} en file d'attente.
 */
public class LMBQueryPoolExecutor {

    /**
     * Maximum number of waiting queries. addToQueue uses add(), which throws IllegalStateException
     * when full instead of blocking.
     */
    private static final int QUEUE_CAPACITY = 1024;
    private static LMBQueryPoolExecutor INSTANCE;

    private BlockingQueue<LMBQuery> queue;
    private ExecutorThread executorThread;

    private LMBQueryPoolExecutor() {
        queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    }

    /**
     *
     * @return Retourne l'instance en cours ou bien la crée si elle n'existe pas.
     */
    public synchronized static LMBQueryPoolExecutor getInstance() {
        // Created lazily under the class lock, so concurrent callers get the same instance.
        if (INSTANCE == null) {
            INSTANCE = new LMBQueryPoolExecutor();
        }
        return INSTANCE;
    }


    /**
     * cancel() marks the task cancelled immediately, so this returns false even while a query may
     * still be finishing.
     */
    public synchronized boolean isRunning() {
        return executorThread != null && !executorThread.isCancelled();
    }

    /**
     *
     * Active le pool de thread.
     */
    public synchronized void start() {
        LMBLog.i(this.getClass().getSimpleName(), "Starting");

        // A restart interrupts the current worker and discards every pending query before the new
        // worker starts.
        if (executorThread != null && !executorThread.isCancelled()) {
            LMBLog.w(this.getClass().getSimpleName(), "Already started, stopping first");
            executorThread.cancel(true);
            executorThread = null;
        }

        clearQueue();
        executorThread = new ExecutorThread();
        executorThread.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    /**
     * Arrête le pool de thread.
     */
    public synchronized void stop() {
        LMBLog.i(this.getClass().getSimpleName(), "Stopping");
        // The queue is kept and addToQueue still accepts queries, but the next start() clears
        // them.
        if (executorThread != null && !executorThread.isCancelled()) {
            executorThread.cancel(true);
            executorThread = null;
        }
    }

    /**
     *
     * Ajoute une nouvelle requête à traiter dans la file d'attente.
     * @param query requête à éffectuer.
     */
    public synchronized void addToQueue(LMBQuery query) {
        LMBLog.d(this.getClass().getSimpleName(), "Adding item to queue : " + query.toString());
        this.queue.add(query);
    }

    /**
     *
     * Supprime toutes les requêtes en attente.
     */
    public synchronized void clearQueue() {
        LMBLog.d(this.getClass().getSimpleName(), "Clearing queue");
        this.queue.clear();
    }

    /**
     * Cast une liste de données {@link HashMap} en une liste d'objets.
     * @param metaModelClass Classe des objets où transformer les {@link HashMap}
     * @param set Liste de {@link HashMap} à transformer pour cast
     * @param <T> Classe de l'objet en types disponibles dans un {@link LMBMetaModel}.
     * @return Liste des objets instanciés, vide si {@code set} est null.
     */
    public static <T extends LMBMetaModel> List<T> setToList(Class<T> metaModelClass, List<HashMap<String, Object>> set) {
        // Rows whose model cannot be instantiated are skipped, so the result may be shorter than
        // set. Each instance receives setDatas, then onLoadedFromDatabase.
        List<T> toReturn;

        if (set == null) {
            toReturn = new ArrayList<>(0);
        } else {

            int size = set.size();
            toReturn = new ArrayList<>(size);
            T instance;

            for (int i=0; i<size; i++) {
                instance = instantiate(metaModelClass);
                if(instance != null) {
                    instance.setDatas(set.get(i));
                    instance.onLoadedFromDatabase();
                    toReturn.add(instance);
                }
            }
        }

        return toReturn;
    }

    /**
     * Crée une nouvelle instance de l'objet spécifié (via la classe)
     * @param metaModelClass Classe ou créer l'objet
     * @param <T> Classe de l'objet en types disponibles dans un {@link LMBMetaModel}.
     * @return Nouvelle instance de l'objet ou null si erreur lors de la création.
     */
    protected static <T extends LMBMetaModel> T instantiate(Class<T> metaModelClass) {
        // Needs an accessible no-argument constructor. Otherwise the error is logged and null is
        // returned.
        T instance = null;
        try {
            instance = metaModelClass.newInstance();
        } catch (Exception e) {
            LMBLog.e("LMBQueryPoolExecutor", "Cannot instantiate model class");
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return instance;
    }

    /**
     * Single worker: queries run one at a time, in queue order, against the database active when
     * each is taken.
     */
    private class ExecutorThread extends AsyncTask<Void, Void, Void> {

        private Handler handler;
        private boolean mRunning;

        private ExecutorThread() {
            // Bound to the main looper, so every callback runs on the UI thread.
            this.handler = new Handler(Looper.getMainLooper());
            this.mRunning = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(getClass().getSimpleName());
            // onCancelled only runs once this method returns, so cancellation is checked here too
            while (mRunning && !isCancelled()) {
                LMBQuery query = null;

                try {
                    // Blocks while the queue is empty. cancel(true) interrupts this wait, query
                    // stays null, and the loop condition ends the worker.
                    query = queue.take();
                } catch (InterruptedException e) {
                    LMBLog.w("LMBQueryPoolExecutor", "Warning, executor thread has been interrupted");
                }

                if (query != null) {
                    // Insert, update and delete have no callback, and their results are not used.
                    if (query instanceof LMBInsert) {
                        LMBQueryExecutor.saveInActiveDatabase(((LMBInsert)query).getModel());
                    } else if (query instanceof LMBUpdate) {
                        final LMBUpdate updateQuery = (LMBUpdate) query;
                        LMBQueryExecutor.updateInActiveDatabase(updateQuery.getModel(), updateQuery.hasToClearExtras());
                    } else if (query instanceof LMBDelete) {
                        LMBQueryExecutor.deleteInActiveDatabase(((LMBDelete)query).getModel());
                    } else if (query instanceof LMBSelect) {
                        final LMBSelect finalQuery = (LMBSelect) query;

                        String sqliteRequest = finalQuery.toSqliteRequest();

                        // A null request gets onError without onPreExecute.
                        if (sqliteRequest == null) {
                            LMBLog.d(this.getClass().getSimpleName(), "Request is null, calling onError");
                            this.postOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalQuery.getCallback().onError();
                                }
                            });
                            continue;
                        }

                        LMBLog.d(this.getClass().getSimpleName(), "Request to be executed : " + sqliteRequest);

                        // Only posted, so it runs on the main thread before the result callback,
                        // possibly after rawSelect has already started.
                        this.postOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                finalQuery.getCallback().onPreExecute();
                            }
                        });
                        try {
                            final List<HashMap<String, Object>> result = LMBQueryExecutor.rawSelect(sqliteRequest);

                            this.postOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rows become model objects here, on the main thread, inside
                                    // the posted runnable. No row gives onNothingFound.
                                    List<? extends LMBMetaModel> models = setToList(finalQuery.getMetaModelClass(), result);
                                    if (models.isEmpty()) {
                                        finalQuery.getCallback().onNothingFound();
                                    } else {
                                        finalQuery.getCallback().callback(models);
                                    }
                                }
                            });
                        } catch (SQLiteException e) {
                            LMBLog.exception("SQLiteException", e.getMessage(), e);

                            this.postOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalQuery.getCallback().onError();
                                }
                            });
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            mRunning = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mRunning = false;
        }

        private synchronized void postOnUIThread(Runnable runnable) {
            handler.post(runnable);
        }
    }

}
