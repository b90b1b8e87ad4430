package com.alnolix.fr.jc3api.concert;

/**
 * Marks the Concert protocol classes; they take their values from JC3ApiConstants.
 */
public interface JC3ApiConcertConstants {
}
