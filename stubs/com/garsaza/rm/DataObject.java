package com.garsaza.rm;

// A stand-in for the repository library's document, as loaded by Repository.loadDataObject.

public class DataObject extends VersionedObject {
}
