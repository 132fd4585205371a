/*
 * Returns the tag whose state has the lowest index; the strict comparison keeps the first such
 * entry in map order on ties.
 */
package com.evbevik.doubleratchet

/// Selects the oldest session tag
internal object OldestSessionTag : (Map<SessionTag, DRSessionState.Indexed<DRSessionState>>) -> SessionTag {
    override fun invoke(list: Map<SessionTag, DRSessionState.Indexed<DRSessionState>>): SessionTag {
        var age = Int.MAX_VALUE
        // An empty map yields this fresh tag.
        var tag = DRSession.newSessionTag()
        for (pair in list) {
            if (pair.value.index < age) {
                age = pair.value.index
                tag = pair.key
            }
        }
        return tag
    }
}
