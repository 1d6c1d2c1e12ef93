/*
 * Contract for saving and loading a named string of text.
 */
package com.pribetec.konnect.storage;

public interface IStorage {

    public void Save(String filename, String data);
    public String Load(String filename);

}
