package com.brilenia.murlan.util.db;

/**
 * Firebase Database listener
 */
public interface IDbFirebaseListener {
}
