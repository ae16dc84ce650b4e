/*
 * Maps a result XML element with required success and message children; unknown children are
 * ignored.
 */
package com.jalvatra.geoopmobee.unavailability.model.pojo;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name= "result", strict = false)
public class DeleteResonse implements Serializable {

    @Element
    public boolean success;
    @Element
    public String message;
}
