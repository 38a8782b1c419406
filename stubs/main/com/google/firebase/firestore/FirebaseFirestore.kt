// Stand-in for Cloud Firestore (not on these machines): documents kept in memory, per collection.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.Date

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.instance

class FirebaseFirestore private constructor() {
    val collections = HashMap<String, HashMap<String, Map<String, Any>>>()

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        val instance = FirebaseFirestore()
    }
}

class CollectionReference(private val store: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(store, path, id)
}

class DocumentReference(private val store: FirebaseFirestore, private val path: String, private val id: String) {
    /** Writes the document; server timestamps get the time of the write. */
    fun set(data: Map<String, Any>): Task<Void?> {
        // Only top-level values are replaced; Firestore also resolves server timestamps nested
        // inside map values, which this stub stores unchanged.
        val written = data.mapValues { (_, v) -> if (v === FieldValue.SERVER_TIMESTAMP) Date() else v }
        synchronized(store) {
            store.collections.getOrPut(path) { HashMap() }[id] = written
        }
        return Tasks.forResult(null)
    }
}

class FieldValue private constructor() {
    companion object {
        internal val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
