/*
 * Reads only the success flag from any root element and ignores all other elements.
 */
package com.jalvatra.retrofit2.geopay;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class GeneralResponse implements Serializable {
    @Element
    public boolean success;
}
