/*
 * Mutable holder for a delivery's recipient name, location id, date and address, plus a list of
 * location global ids that grows through the add methods and is read back as an array.
 */
package org.brarilio.tools.commons.einvoice;

import java.util.ArrayList;
import java.util.Date;

public class DeliveryDetails {

    protected String recipientName;
    protected String locationId;
    /**
     * The list starts empty rather than null, so the add, get and has methods need no null check;
     * it keeps insertion order and keeps duplicates.
     */
    protected ArrayList<GlobalId> locationGlobalIds = new ArrayList<>();
    protected Date date;
    protected Address address;

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void addLocationGlobalId(GlobalId globalId) {
        locationGlobalIds.add(globalId);
    }

    public void addLocationGlobalIds(GlobalId[] globalIds) {

        // A null or empty array does nothing instead of failing; null elements inside a non-empty
        // array are still added.
        if (globalIds == null || globalIds.length == 0) {
            return;
        }

        for (GlobalId gid : globalIds) {
            addLocationGlobalId(gid);
        }
    }

    public GlobalId[] getLocationGlobalIds() {
        // Each call returns a new array, so changing it leaves the list as it is; only the add and
        // clear methods change the list.
        return locationGlobalIds.toArray(new GlobalId[0]);
    }

    public boolean hasLocationGlobalIds() {
        return locationGlobalIds.size() > 0;
    }

    public void clearLocationGlobalIds() {
        locationGlobalIds.clear();
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
