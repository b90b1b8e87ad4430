/*
 * Groups a parameter file header with a list of application tag strings for Simple XML mapping.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class ParameterFile {

    @Element(required = false)
    private HeaderParameterFile headerParameterFile;

    /**
     * The list is inline, so each string is written as its own appTagsList element directly under
     * this element, with no wrapper. It starts empty, and getAppTagsList returns this same list,
     * so a caller's changes alter what is serialized.
     */
    @ElementList(inline = true, entry = "appTagsList", required = false)
    private List<String> appTagsList = new ArrayList<String>();

    public ParameterFile() {
    }

    private void setAppTagsList(List<String> appTagsList) {
        this.appTagsList = appTagsList;
    }

    public final HeaderParameterFile getHeaderParameterFile() {
        return this.headerParameterFile;
    }

    public final void setHeaderParameterFile(HeaderParameterFile headerParameterFile) {
        this.headerParameterFile = headerParameterFile;
    }

    public final List<String> getAppTagsList() {
        return this.appTagsList;
    }

}
