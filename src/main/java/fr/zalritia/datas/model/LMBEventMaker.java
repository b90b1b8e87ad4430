/*
 * Exposes an event model name, a reference type id, a reference string and a parameter map.
 */
package fr.zalritia.datas.model;

import java.util.Map;

public interface LMBEventMaker {

    String getEvtModelName();
    int getIdRefType();
    String getRefLmb();
    Map<String, Object> getParams();

}
