// Stand-in for Firebase Realtime Database's DatabaseError (not on Maven Central).
package com.google.firebase.database;

/**
 * Unlike Firebase's class, this stub carries no code or message.
 */
public class DatabaseError
{
}
