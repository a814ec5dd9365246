// Stand-in for the Expo contacts module's repository: only its content resolver.
package expo.modules.contacts.next.domain

import android.content.ContentResolver

class ContactRepository(val contentResolver: ContentResolver)
