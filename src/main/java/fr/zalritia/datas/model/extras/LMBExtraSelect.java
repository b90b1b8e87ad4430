/*
 * A select on an extra table, holding the columns to read plus a source key name and a target key
 * name.
 */
package fr.zalritia.datas.model.extras;

public class LMBExtraSelect extends LMBExtra{

    public String[] columnNames;
    public String sourceKeyName ;
    public String targetKeyName;

    public LMBExtraSelect(String table, String[] columnNames, String sourceKeyName, String targetKeyName) {
        super(table);
        this.columnNames = columnNames;
        this.sourceKeyName = sourceKeyName;
        this.targetKeyName = targetKeyName;
    }
}
