package com.brineto.gossip.model;

import java.io.Serializable;

import se.emilsjolander.sprinkles.Model;

/**
 * Common base of the server's JSON models and the locally stored ones. Subclasses with @Table are
 * stored through save()/delete() (see Dao); the others are only parsed and passed in Bundles.
 */
public abstract class BaseData extends Model implements Serializable {

    private static final long serialVersionUID = 5237645310476821187L;
}
