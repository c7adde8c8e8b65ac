package com.dranozo.entity;

/**
 * Base class of the rows the app keeps in its database (things, tags, groups, outline states).
 */
public abstract class Entity {
}
