// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook.model;

/** A user of the graph; each getter reads the property of its name ("id", "first_name", ...). */
public interface GraphUser extends GraphObject {
    String getId();

    String getFirstName();

    String getLastName();

    String getLink();
}
