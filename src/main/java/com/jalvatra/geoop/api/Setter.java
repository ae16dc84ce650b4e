/*
 * Base for writers that send an entity's values to the server, the mode choosing edit, add, delete
 * or offline add.
 */
package com.jalvatra.geoop.api;

public abstract class Setter<TEntity> {

    public static final int MODE_EDIT        = 0;
    public static final int MODE_ADD         = 1;
    public static final int MODE_DELETE      = 2;
    public static final int MODE_ADD_OFFLINE = 3;

    public abstract SetterResult<TEntity> set(IValues entity, int mode);

}
