/*
 * Shows the end-to-end encryption fingerprint of either the user's own number or a contact, with
 * an explanation when none is found. The own flag from the arguments selects which id pair is
 * read, and the same keys are written to saved state so setArguments can reread them after
 * recreation. The fingerprint comes from the activity's bound XMPP connection service, in onCreate
 * when already bound or in onBackendConnected otherwise, and setupDetails renders whatever it
 * holds at that time. The action bar is styled only when this fragment is the topmost one.
 */
package com.evbevik.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evbevik.R
import com.evbevik.entities.Account
import com.evbevik.persistence.Cache
import com.evbevik.utils.DiverseUtils
import com.evbevik.utils.UIUtils

class End2EndEncryptionIdentityFragment : BaseFragment() {

    /**
     * Ids of the own number when own is true, or of the contact when own is false; a -1 in the
     * arguments is stored as null.
     */
    var lnum: Long? = null
    var lnumId: Int? = null
    var contactLnum: Long? = null
    var contactLnumId: Int? = null
    var fingerprint: String? = null
    /**
     * Set in onAttach; the cast throws if the host activity is not a MainActivity.
     */
    var act: MainActivity? = null
    var own: Boolean? = null

    override fun setArguments(args: Bundle?) {
        // With null args own stays null and no ids are read.
        own = args?.getBoolean("own", false)
        if (own == true) {
            // A missing key yields the -1 default, so for example no "lnum" gives lnum = -1 and
            // then null.
            lnum = args?.getLong("lnum", -1)
            if (lnum != null && lnum == -1L) {
                lnum = null
            }
            lnumId = args?.getInt("lnum_id", -1)
            if (lnumId != null && lnumId == -1) {
                lnumId = null
            }
        } else if (own == false) {
            contactLnum = args?.getLong("contact_lnum", -1)
            if (contactLnum != null && contactLnum == -1L) {
                contactLnum = null
            }
            contactLnumId = args?.getInt("contact_lnum_id", -1)
            if (contactLnumId != null && contactLnumId == -1) {
                contactLnumId = null
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null own is saved as false, so after recreation the contact branch is taken.
        outState.putBoolean("own", own ?: false)
        if (own == true) {
            if (lnum != null) outState.putLong("lnum", lnum!!)
            if (lnumId != null) outState.putInt("lnum_id", lnumId!!)
        } else if (own == false) {
            if (contactLnum != null) outState.putLong("contact_lnum", contactLnum!!)
            if (contactLnumId != null) outState.putInt("contact_lnum_id", contactLnumId!!)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        act = activity as MainActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // After process death the Cache and Account stores may be empty, so they are set up again
        // before the saved ids are reapplied, all before the fingerprint lookup below.
        if (savedInstanceState != null) {
            Cache.init(act!!.applicationContext)
            Account.init(act!!.applicationContext)
            setArguments(savedInstanceState)
        }
        // A recreated screen is built before the service is bound again; onBackendConnected makes
        // the lookup then.
        if (!act!!.xmppConnectionServiceBound) return
        lookUpFingerprint()
    }

    private fun lookUpFingerprint() {
        if (own == true) {
            // lnumId!! throws if no id was given; a number missing from the cache leaves
            // fingerprint null, which the view shows as the not-encrypted text.
            val number = Cache.getNumber(lnumId!!) ?: return
            fingerprint =
                act!!.xmppConnectionService.end2EndEncryptionService.fingerprint(number)
        } else if (own == false) {
            // contactLnumId!! throws if no contact id was given; a contact missing from the cache
            // likewise leaves fingerprint null.
            val contact = Cache.getContact(contactLnumId!!) ?: return
            fingerprint =
                act!!.xmppConnectionService.end2EndEncryptionService
                    .fingerprint(contact)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Built with whatever fingerprint exists now; onBackendConnected refreshes it if the
        // lookup had to wait.
        val view = inflater.inflate(R.layout.end2end_enryption_identity, container, false)
        setupDetails(view)
        return view
    }

    override fun onBackendConnected() {
        // The lookup onCreate left for the bound service, shown in the view built meanwhile.
        if (fingerprint == null && view != null) {
            lookUpFingerprint()
            setupDetails(requireView())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only the topmost fragment styles the shared action bar, so a fragment underneath does
        // not change the bar shown for the one on top.
        if (!(activity as MainActivity).isTopMostFragment(this)) {
            return
        }
        UIUtils.hideMenuItems(menu)
        setupActionBar()
    }

    private fun setupDetails(rootView: View) {
        val fingerprintView = rootView.findViewById<View>(R.id.fingerprint) as TextView
        val explanation = rootView.findViewById<View>(R.id.explanation) as TextView
        if (fingerprint != null) {
            fingerprintView.visibility = View.VISIBLE
            fingerprintView.text = DiverseUtils.niceFingerprintFormat(fingerprint!!)
            explanation.setText(R.string.fingerprint_explanation)
        } else {
            fingerprintView.visibility = View.GONE
            if (own == true) {
                explanation.setText(R.string.not_encrypted_explanation_own)
            } else {
                explanation.setText(R.string.not_encrypted_explanation)
            }
        }
    }

    private fun setupActionBar() {
        val actionBar = (activity as MainActivity).supportActionBar
        actionBar!!.elevation = 12.0f
        actionBar.setBackgroundDrawable(
            ColorDrawable(ContextCompat.getColor(requireActivity().applicationContext, R.color.actionbar_background))
        )
        actionBar.setDisplayShowTitleEnabled(true)
        actionBar.title = resources.getString(R.string.fingerprint)
        actionBar.subtitle = null
        // A transparent icon leaves no logo beside the title.
        actionBar.setIcon(android.R.color.transparent)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
    }
}
