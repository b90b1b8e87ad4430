package fr.zalritia.datas.query.articles;

import android.util.Pair;

import fr.zalritia.datas.query.ColumnFilter;
import fr.zalritia.datas.query.MultipleValuable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class DeclinaisonFilter extends ColumnFilter {

    private static final String DECLINAISON_MEMBRES_TABLE = "articles_groupes_declinaisons_membres";
    private static final String DECLINAISON_FILTER_COL_NAME = "articles.id_article";

    private List<Pair<String,String[]>> declinaisonsCriterias;

    /**
     * Constructs a new declinaisons filter that would apply the following criteria supports.
     * The Pair object must be associated the display name of the declinaison field (as 'first' item of the Pair object) and the accepted values for that field (as 'second' item of the Pair object).
     * Example : new DeclinaisonFilter(Arrays.asList(new Pair("some field", new String[]{"toto","tata"})));
     * @param criterias Criterias supports that would be applied.
     * @throws IllegalArgumentException if the criterias list is empty.
     */
    public DeclinaisonFilter(List<Pair<String,String[]>> criterias) throws IllegalArgumentException{
        // The column valuable holds an empty list and is never read here. The criteria are kept
        // separately in declinaisonsCriterias.
        super(DECLINAISON_FILTER_COL_NAME,new MultipleValuable(new ArrayList<String>(0)));
        this.declinaisonsCriterias = criterias;
        // generateSqlitePart reads get(0), so an empty list is rejected here rather than failing
        // when the SQL is built.
        if(this.declinaisonsCriterias.isEmpty()){
            throw new IllegalArgumentException("Declinaisons criterias cannot be empty !");
        }
    }

    @Override
    public String generateSqlitePart() {
        final String declAlias = "agdm";
        String baseQuery = getColName() + " in (select " + declAlias + ".id_article from " + DECLINAISON_MEMBRES_TABLE + " " + declAlias;
        Pair<String,String[]> criterium ;

        // Every criterion after the first one adds a self-join on the same article
        for(int i = 1 ; i < declinaisonsCriterias.size() ; i++){
            criterium = declinaisonsCriterias.get(i);
            // Single quotes in the field name are doubled so that it stays inside the SQL string
            // literal.
            baseQuery += " join " + DECLINAISON_MEMBRES_TABLE + " " + declAlias + i + " on " + declAlias + i + ".id_article=" + declAlias + ".id_article and " + declAlias + i + ".lib_champ ='" + String.valueOf(criterium.first).replace("'", "''") + "' and " + declAlias + i + ".valeur " + new MultipleValuable(criterium.second).generateSqlitePart();
        }

        // The first criterion is applied in the where clause on the base alias rather than through
        // a join.
        criterium = declinaisonsCriterias.get(0);

        baseQuery += " where " + declAlias + ".lib_champ='" + String.valueOf(criterium.first).replace("'", "''") + "' and " + declAlias + ".valeur " + new MultipleValuable(criterium.second).generateSqlitePart();

        baseQuery += ")";
        return baseQuery;
    }
}
