package com.galsaza.action.skin;

import java.util.Observable;

/**
 * Inherits java.util.Observable's observer registration and changed flag for notifications.
 */
public class SkinInstaller extends Observable {
   
    public enum SkinMessageType{SKIN_CHANGED};
    
  
    public static class Marker {}
        
}
