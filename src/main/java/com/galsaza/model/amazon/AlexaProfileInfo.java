package com.galsaza.model.amazon;

import java.io.Serializable;

/**
 * The voice-assistant profile of a speaker, as its getAlexaProfile reply gives it; dsn is the
 * speaker's serial (its status uuid).
 */
public class AlexaProfileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String dsn = "";
    public String name = "";
    public String url = "";
    public String client_id = "";
    public String client_secert = "";
}
