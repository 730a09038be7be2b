/*
 * Holds one equipment entry's id, name, hidden flag and type; the three-argument constructor
 * leaves type at 0.
 */
package com.bralaza.runlogcom;

public class EquipmentData {
    public long id = 0;
    public int hidden = 0;
    public int type = 0;
    public String name = "";

    public EquipmentData(){

    }
    public EquipmentData(long eId, String eName, int hide){
        id = eId;
        name = eName;
        hidden = hide;
    }
}
