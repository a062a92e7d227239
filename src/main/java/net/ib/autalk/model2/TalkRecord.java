/*
 * Serializable data holder with only public fields and no behaviour.
 */
package net.ib.autalk.model2;

import java.io.Serializable;

public class TalkRecord implements Serializable {

    public int id;
    public String title;
    public String thumb;
    public String description;
    public String extra;
}
