package fr.zalritia.datas.query;

public class NotNullValuable extends Valuable {
    public NotNullValuable() {

    }

    @Override
    public String generateSqlitePart() {
        return "IS NOT NULL";
    }
}
