/*
 * Keeps context and controller; root is only a constructor parameter and is not stored.
 */
package app.remote

import android.content.Context
import com.google.firebase.database.DatabaseReference

class RelayHolder(val context: Context, root: DatabaseReference, val controller: PairingRepository)
