package fr.zalritia.datas.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.datas.model.extras.LMBExtraDelete;
import fr.zalritia.datas.model.extras.LMBExtraInsert;
import fr.zalritia.datas.model.extras.LMBExtraSelect;
import fr.zalritia.datas.model.extras.LMBExtraUpdate;

import java.util.List;

/**
 * Interface qui décrit les mots clés d'un model en DataBase.
 */
public interface LMBCrud {

    /**
     * La table nécéssaire pour un CRUD
     */
    String getSQLTable();

    /**
     * Le mot clé primaire du model pour un CRUD
     */
    String getKeyName();

    /**
     * La valeur du mot clé primaire du model pour un CRUD. Permet d'identifier
     *
     */
    long getKeyValue();

    /**
     * Déclaration de la valeur du mot clé primaire du model. Important dnas le cadre de CRUD opérations.
     */
    LMBMetaModel setKeyValue(long val);

    /**
     * Ensemble des mots clé de la table en DB
     */
    String[] getDBModel();

    /**
     * Valeurs à mettre en DB lors du prochain Save ou Update. Aurésultat, voir {@link LMBMetaModel#getContentValues()}
     */
    ContentValues getContentValues();

    /**
     * Les opérations d'inserts spécifiques à un model.
     *
     * @return une liste vide lorsqu'il n'y a pas d'extra
     * @see LMBExtraInsert
     */
    List<LMBExtraInsert> getExtraInserts();

    /**
     * Les opérations d'updates spécifiques à un model.
     *
     * @return une liste vide lorsqu'il n'y a pas d'extra
     * @see LMBExtraUpdate
     */
    List<LMBExtraUpdate> getExtraUpdates();

    /**
     * Les opérations de delete spécifiques à un model.
     *
     * @return une liste vide lorsqu'il n'y a pas d'extra
     * @see LMBExtraDelete
     */
    List<LMBExtraDelete> getExtraDeletes();

    /**
     * Les opérations de select spécifiques à un model.
     *
     * @return une liste vide lorsqu'il n'y a pas d'extra
     * @see LMBExtraSelect
     */
    List<LMBExtraSelect> getExtraSelects();

    /**
     * Callback appelé lorsque l'objet a bien été ajouté et enregistré en DB
     */
    void onSaved(SQLiteDatabase db, long recordId);

    /**
     * Callback appelé lorsque l'objet a bien été mis à jour en DB
     */
    void onUpdated(SQLiteDatabase db, boolean hasClearExtras);

    /**
     * Callback appelé lorsque l'objet a bien été effacé de la base de données
     */
    void onDeleted(SQLiteDatabase db);
}
