/*
 * Maps the result element returned by the add and edit calls; success and message must both be
 * present.
 */
package com.jalvatra.geoopmobee.unavailability.model.pojo;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "result", strict = false)
public class EditResonse implements Serializable {

    @Element(name = "success")
    public boolean success;

    @Element(name = "message")
    public String message;
}
