/*
 * Collection of User entities, supplied by the Getter passed in.
 */
package com.jalvatra.geoop.api;

public class Users extends MultipleEntity<User> {

    public Users(Getter<User> getter){
        super(getter);
    }

}
