/*
 * Contract for items that expose an integer action type and hold a settable submodule reference.
 */
package be.torlenix.congres.models;

import be.torlenix.congres.models.mainmodels.SubmoduleModel;

public interface ActionTypeItemInterface {
    public int getOptActionType();

    public void setSubmodule(SubmoduleModel submoduleModel);

    public SubmoduleModel getSubmodule();
}
