// Stand-in for com.google.firebase:firebase-database (see FirebaseDatabase): the database could not
// be read.
package com.google.firebase.database;

public class DatabaseError {
}
