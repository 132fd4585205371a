/*
 * Hosts the main screen, a four-page ViewPager of contacts, chats, calls and a number page, kept
 * in step with a TabBar whose tabs are added in the same order as the TAB_ constants. Tab taps and
 * page swipes pass through two listeners that move the tab bar and pager, update currentTab and
 * restyle the add action. That action is first built in onCreateOptionsMenu and later changed
 * through the stored menu. A long press on the selected tab toggles a hide flag kept in shared
 * preferences and pushes it to the three list pages, which are found in the adapter by reflection.
 * A call-event receiver, registered in onResume and removed in onPause, controls the button that
 * leads back to a running call.
 */
package com.evbevik.ui

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TabWidget
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.evbevik.R
import com.evbevik.entities.Number
import com.evbevik.persistence.Cache
import com.evbevik.phone.CallAgent
import com.evbevik.ui.settings.PreferencesOverviewActivity

import java.util.ArrayList
import java.util.Locale

class MainFragment : BaseFragment(), View.OnClickListener {

    /**
     * The TAB_ values are both tab indices in the TabBar and page positions in the adapter;
     * onCreateView adds tabs and getItem builds pages in this same order, so changing one order
     * means changing the other.
     */
    companion object {
        const val TAG = "MainFragment"
        const val TAB_CONTACTS = 0
        const val TAB_CHATS = 1
        const val TAB_CALLS = 2
        const val TAB_COCONUT = 3
    }

    /**
     * Starts on chats; setArguments and onCreate may replace it, and onPageSelected keeps it equal
     * to the shown page so that onSaveInstanceState and onCreateOptionsMenu see the right tab.
     */
    private var currentTab = TAB_CHATS
    private var tabBar: TabBar? = null
    private var viewPager: ViewPager? = null
    private var mSimpleFragmentPagerAdapter: SimpleFragmentPagerAdapter? = null

    /**
     * Kept from onCreateOptionsMenu so updateMenu can restyle the add item on page changes; while
     * it is null, updateMenu does nothing.
     */
    private var menu: Menu? = null

    /**
     * Mirrors the "hide" entry in the "com.evbevik" preferences; read in onCreate and written back
     * by onHideOrUnhide.
     */
    private var hide = false

    private var goBackToCallButton: LinearLayout? = null

    /**
     * A tab tap moves both the tab bar and the pager; the pager then calls onPageSelected, which
     * updates currentTab and the menu.
     */
    private val mTabSelectionListener = object : TabBar.TabSelectionListener {
        override fun onTabSelected(tab: Int) {
            tabBar?.setCurrentTab(tab)
            viewPager?.setCurrentItem(tab,true)
        }
        // A long press on the selected tab toggles hiding instead of switching pages.
        override fun onSelectedTabLongClick(tab: Int) {
            onHideOrUnhide()
        }
        // Tapping the tab that is already selected opens the dialog for unhiding numbers.
        override fun onTabReselected(position: Int) {
            UnhideNumberDialogFragment().show(parentFragmentManager, "Unhide")
        }
    }

    private var mOnPageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }
        // Runs for swipes and for tab taps alike. The number page fragment is fetched on every
        // change, but its button animates only when that page becomes the current one.
        override fun onPageSelected(position: Int) {
            tabBar?.setCurrentTab(position)
            currentTab = position
            updateMenu(position)
            val fragment = mSimpleFragmentPagerAdapter?.getFragment(TAB_COCONUT) as NumberFactoryFragment
            if(position == TAB_COCONUT) { fragment.animateButton() }
        }
    }

    /**
     * Reads the starting tab; a null bundle and a missing key both give TAB_CHATS.
     */
    override fun setArguments(args: Bundle?) {
        currentTab = args?.getInt("currentTab", TAB_CHATS) ?: TAB_CHATS
    }

    /**
     * Saved under the same key that setArguments and onCreate read.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("currentTab", currentTab)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered on the application context, so onPause must unregister it
        // from that same context; between pause and resume no call events reach this fragment.
        activity?.applicationContext?.registerReceiver(callEventReceiver, IntentFilter("action_call_event"))
    }

    override fun onPause() {
        // Unregistering before super.onPause mirrors registering after super.onResume.
        unregisterCallReceiver(callEventReceiver)
        super.onPause()
    }

    override fun movingToBackground() {
        super.movingToBackground()
        // Passes the background signal on to each instantiated page that is a BaseFragment; the
        // safe cast skips any other fragment.
        mSimpleFragmentPagerAdapter?.fragments?.forEach {
            (it as? BaseFragment)?.movingToBackground()
        }
    }

    override fun movingBackToFront() {
        super.movingBackToFront()
        mSimpleFragmentPagerAdapter?.fragments?.forEach {
            (it as? BaseFragment)?.movingBackToFront()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        // The retained instance keeps currentTab across configuration changes, while views, and the
        // pager's adapter on the child fragment manager of the time, are rebuilt in onCreateView.
        retainInstance = true
        val sharedPref = activity!!.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE)
        hide = sharedPref.getBoolean("hide", false)

        // try to restore current tab from last instance state
        savedInstanceState?.let {
            // A saved state overrides the value from setArguments; if the key were absent, getInt
            // would return 0, which is TAB_CONTACTS.
            currentTab = it.getInt("currentTab")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.mainfragment_layout, container, false)
        val tabWidget = v.findViewById<TabWidget>(R.id.tabWidget)
        tabBar = TabBar(activity!!.applicationContext, tabWidget)
        val contactsTab = tabBar!!.newTabSpec(getString(R.string.contacts_uc))
        val chatsTab = tabBar!!.newTabSpec(getString(R.string.chats_uc))
        val callsTab = tabBar!!.newTabSpec(getString(R.string.calls_uc))
        val numbersTab = tabBar!!.newTabSpec(getString(R.string.coconut_uc))
        contactsTab.setIndicator(getString(R.string.contacts_uc))
        chatsTab.setIndicator(getString(R.string.chats_uc))
        callsTab.setIndicator(getString(R.string.calls_uc))
        numbersTab.setIndicator(getString(R.string.coconut_uc))
        tabBar!!.addTab(contactsTab)
        tabBar!!.addTab(chatsTab)
        tabBar!!.addTab(callsTab)
        tabBar!!.addTab(numbersTab)
        tabBar!!.setCurrentTab(currentTab)
        tabBar!!.setTabSelectionListener(mTabSelectionListener)
        viewPager = v.findViewById(R.id.pager)
        mSimpleFragmentPagerAdapter = SimpleFragmentPagerAdapter()
        viewPager!!.setAdapter(mSimpleFragmentPagerAdapter)
        // With a count of 4 the limit is 3, so once the pager has laid out, all four pages stay
        // instantiated and getFragment can find any of them.
        viewPager!!.setOffscreenPageLimit(mSimpleFragmentPagerAdapter!!.count-1)
        viewPager!!.setCurrentItem(currentTab, true)
        // The listener is added after the initial setCurrentItem, so that call does not reach
        // onPageSelected; the menu for the starting tab comes from onCreateOptionsMenu instead.
        viewPager!!.addOnPageChangeListener(mOnPageChangeListener)

        goBackToCallButton = v.findViewById(R.id.goBackToCall)
        goBackToCallButton!!.setOnClickListener(this)
        // The button's first visibility follows whether a call session is running when the view is
        // built.
        maybeShowGoBackToCallButton()
        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_mainfragment, menu)

        val contactsIcon = R.drawable.ic_person_add_white_24dp
        val chatsIcon = R.drawable.ic_chat_white_24dp
        val callsIcon = R.drawable.ic_call_white_24dp

        val menuItem = menu.findItem(R.id.action_add)

        // Same mapping as updateMenu: contacts, chats and calls show the add item with their own
        // icon, and any other tab, such as TAB_COCONUT, hides it.
        when(currentTab) {
            TAB_CONTACTS -> {
                menuItem.isVisible = true
                menuItem.setIcon(contactsIcon)
            }
            TAB_CHATS -> {
                menuItem.isVisible = true
                menuItem.setIcon(chatsIcon)
            }
            TAB_CALLS -> {
                menuItem.isVisible = true
                menuItem.setIcon(callsIcon)
            }
            else -> {
                menuItem.isVisible = false
            }
        }

        // Stored after styling so later page changes can restyle this same item through
        // updateMenu.
        this.menu = menu
        // The action bar is restyled each time the menu is created.
        setupActionBar()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add -> {
                // The pager's current item is read rather than currentTab; the coconut tab hides
                // this item so it does nothing there.
                val page = viewPager?.currentItem
                if (page == TAB_CONTACTS) {
                    (activity as MainActivity).show(MainActivity.Transition.AddContact())
                } else if (page == TAB_CHATS) {
                    // The chat start screen receives the hide flag read fresh from preferences
                    // rather than from the field.
                    val bundle = Bundle().apply {
                        putBoolean("hide", activity!!.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE).getBoolean("hide", false))
                    }
                    (activity as MainActivity).show(MainActivity.Transition.StartChat(bundle))
                } else if (page == TAB_CALLS) {
                    (activity as MainActivity).show(MainActivity.Transition.StartCall())
                }
                true
            }
            R.id.action_settings -> {
                val intent = Intent(activity, PreferencesOverviewActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called from onPageSelected; any Throwable from the menu is swallowed, so a page change never
     * fails here.
     */
    private fun updateMenu(tab: Int) {
        try {
            when (tab) {
                TAB_CONTACTS -> {
                    this.menu?.findItem(R.id.action_add)?.let {
                        it.isVisible = true
                        it.setIcon(R.drawable.ic_person_add_white_24dp)
                    }
                }
                TAB_CHATS -> {
                    this.menu?.findItem(R.id.action_add)?.let {
                        it.isVisible = true
                        it.setIcon(R.drawable.ic_chat_white_24dp)
                    }
                }
                TAB_CALLS -> {
                    this.menu?.findItem(R.id.action_add)?.let {
                        it.isVisible = true
                        it.setIcon(R.drawable.ic_call_white_24dp)
                    }
                }
                else -> {
                    this.menu?.findItem(R.id.action_add)?.isVisible = false
                }
            }
        }
        catch (error: Throwable) {
        }
    }

    /**
     * Numbers with modeHide 2 are pending and are moved to mode 3, which forces hiding on; with
     * none pending, the flag just flips. Numbers in mode 1 or 2 are both counted for the toast.
     */
    private fun onHideOrUnhide() {
        val hideNumbers = ArrayList<Number>()
        var numToHide = 0

        val allNums = Cache.getAllNumbers()
        val allHiddenNum = ArrayList<Int?>()

        // collect numbers in hide mode 2 (to be switched) and mode 1
        while(allNums.hasMoreElements()) {
            val num = allNums.nextElement()
            // Only modes 2 and 1 are collected; every other mode is skipped.
            if(num.modeHide == 2) {
                hideNumbers.add(num)
                numToHide++
                allHiddenNum.add(num.id)
            } else if(num.modeHide == 1) {
                allHiddenNum.add(num.id)
            }
        }

        // switch pending numbers to hide mode 3
        if(numToHide > 0) {
            hideNumbers.forEach { num ->
                val values = ContentValues()
                values.put("modehide", 3)
                (activity as MainActivity).xmppConnectionService.persistenceService.updateNumber(num.id, values)
            }
            hide = true
        } else {
            hide = !hide
        }

        // commit writes synchronously, so the preference is stored before the three list pages are
        // told the new state.
        activity!!.getSharedPreferences("com.evbevik", Context.MODE_PRIVATE).edit()
            .putBoolean("hide", hide).commit()
        (mSimpleFragmentPagerAdapter?.getFragment(TAB_CONTACTS) as ContactlistFragment).hideOrUnhideHiddenNumbers(hide)
        (mSimpleFragmentPagerAdapter?.getFragment(TAB_CHATS) as ChatlistFragment).hideOrUnhideHiddenNumbers(hide)
        (mSimpleFragmentPagerAdapter?.getFragment(TAB_CALLS) as CalllistFragment).hideOrUnhideHiddenNumbers(hide)

        // build message describing chat/chats hidden
        val hideOrUnhide = if(hide) "hidden" else "unhidden"
        // Exactly one collected id gives a named message, its category uppercased with Locale.US,
        // or the hyphen-styled number when the category is empty; zero or several give a count,
        // such as "0 coconumbers unhidden".
        val message = if(allHiddenNum.size == 1) {
            val number = Cache.getNumber(allHiddenNum[0])!!
            val category = number.category.toUpperCase(Locale.US)
            if(category == "") {
                Number.hyphenStyle(number.sNum) + " " + hideOrUnhide
            } else {
                "$category $hideOrUnhide"
            }
        } else {
            "${allHiddenNum.size} coconumbers $hideOrUnhide"
        }
        Toast.makeText(activity!!.applicationContext,message, Toast.LENGTH_SHORT).show()
    }

    /**
     * While the service is not bound, the button keeps whatever visibility it already had.
     */
    private fun maybeShowGoBackToCallButton() {
        if((activity as XmppActivity).xmppConnectionServiceBound) {
            val xmppConnectionService= (activity as XmppActivity).xmppConnectionService
            if(xmppConnectionService.callAgent.runningSession != null) {
                showGoBackToCallButton(true)
            } else {
                showGoBackToCallButton(false)
            }
        }
    }

    fun showGoBackToCallButton(show: Boolean) {
        // GONE also removes the button's space from the layout, not just its drawing.
        goBackToCallButton?.visibility = if(show) View.VISIBLE else View.GONE
    }

    private val callEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Only the one action this receiver was registered for is handled; a null intent is
            // ignored.
            if(intent != null) {
                when(intent.action) {
                    "action_call_event" -> {
                        onCallEventReceived(intent)
                    }
                }
            }
        }
    }

    private fun onCallEventReceived(intent: Intent) {
        // A missing extra ends handling at once; any exception from parsing or handling the event
        // is swallowed, and only Ended events change the button.
        val eventString = intent.getStringExtra("extra_call_event")?: return

        try {
            val event = CallAgent.CallEvent.from(eventString)

            when(event) {
                is CallAgent.CallEvent.Ended -> {
                    // Only normal hangups fade the button out; other end reasons hide it at once.
                    if(event.reason != CallAgent.EndCallReason.LocalHangup && event.reason != CallAgent.EndCallReason.RemoteHangup) {
                        showGoBackToCallButton(false)
                        return
                    }
                    // The fade animation alone leaves visibility unchanged, so the listener sets
                    // GONE when it finishes.
                    val animation = AnimationUtils.loadAnimation(activity!!.applicationContext, R.anim.fade_out_long)
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation) { }
                        override fun onAnimationStart(animation: Animation) { }
                        override fun onAnimationEnd(animation: Animation) {
                            showGoBackToCallButton(false)
                        }
                    })
                    goBackToCallButton?.startAnimation(animation)
                }
                else -> {}
            }
        } catch (e: Exception) {
        }
    }

    private fun unregisterCallReceiver(receiver: BroadcastReceiver) {
        // Exceptions are ignored, for example when the receiver is not registered at that moment.
        try {
            activity?.applicationContext?.unregisterReceiver(receiver)
        } catch (_: Exception) {

        }
    }

    /**
     * Only acts while the service is bound and a session is running; otherwise the tap does
     * nothing.
     */
    override fun onClick(view: View) {
        when(view.id) {
            R.id.goBackToCall -> {
                if((activity as XmppActivity).xmppConnectionServiceBound) {
                    val xmppConnectionService= (activity as XmppActivity).xmppConnectionService
                    if(xmppConnectionService.callAgent.runningSession != null) {
                        xmppConnectionService.callAgent.showCall()
                    }
                }
            }
        }
    }


    /**
     * Pages are child fragments of this fragment; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only
     * the current page is resumed, while the others stay started.
     */
    inner class SimpleFragmentPagerAdapter : FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Must stay equal to the number of TAB_ constants, since getItem and getPageTitle map
         * exactly positions 0 to 3.
         */
        private val pageCount = 4
        // Returns total number of pages
        override fun getCount(): Int {
            return pageCount
        }

        // Returns the fragment to display for that page
        override fun getItem(position: Int): Fragment {
            // Builds a new fragment on each call; the adapter calls getItem only when it holds no
            // fragment for that position.
            return when (position) {
                TAB_CONTACTS -> {
                    ContactlistFragment()
                }
                TAB_CHATS -> {
                    ChatlistFragment()
                }
                TAB_CALLS -> {
                    CalllistFragment()
                }
                TAB_COCONUT -> {
                    NumberFactoryFragment()
                }
                else -> Fragment()
            }
        }

        // Returns the page title for the top indicator
        override fun getPageTitle(position: Int): CharSequence? {
            // Uses the same strings as the tab labels set in onCreateView.
            return when (position) {
                TAB_CONTACTS -> {
                    getString(R.string.contacts_uc)
                }
                TAB_CHATS -> {
                    getString(R.string.chats_uc)
                }
                TAB_CALLS -> {
                    getString(R.string.calls_uc)
                }
                TAB_COCONUT -> {
                    getString(R.string.coconut_uc)
                }
                else -> null
            }
        }

        // reads the adapter's private fragment list by reflection
        val fragments: ArrayList<Fragment>
            get() {
                try {
                    // The field is looked up on FragmentStatePagerAdapter itself, because
                    // getDeclaredField does not see fields declared in a superclass.
                    val fragmentsField = FragmentStatePagerAdapter::class.java.getDeclaredField("mFragments")
                    fragmentsField.isAccessible = true
                    return fragmentsField[this] as ArrayList<Fragment>
                } catch(e: Exception) {
                    // Any reflection failure becomes an unchecked RuntimeException, so callers
                    // such as movingToBackground crash rather than skip.
                    throw RuntimeException(e)
                }
            }

        // returns the instantiated fragment at the position, or null if there is none yet
        fun getFragment(position: Int): Fragment? {
            try {
                val fragmentsField = FragmentStatePagerAdapter::class.java.getDeclaredField("mFragments")
                fragmentsField.isAccessible = true
                // The list is indexed by page position; for example, if only pages 0 and 1 exist
                // yet, the size is 2 and getFragment(3) returns null.
                return if((fragmentsField[this] as ArrayList<Fragment>).size > position) { (fragmentsField[this] as ArrayList<Fragment>)[position] } else null
            } catch(e: Exception) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Runs from onCreateOptionsMenu. It sets a solid background colour, clears and hides the
     * title, and shows the coconut icon as the home item without an up arrow.
     */
    private fun setupActionBar() {
        val activity = activity as MainActivity
        val actionBar = activity.supportActionBar!!
        val color = ContextCompat.getColor(activity.applicationContext, R.color.actionbar_background)
        val drawable = ColorDrawable(color)
        actionBar.setBackgroundDrawable(drawable)

        actionBar.setDisplayShowCustomEnabled(false)
        actionBar.title = ""
        actionBar.subtitle = ""
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setIcon(com.evbevik.R.drawable.ic_coconut)
        actionBar.setHomeButtonEnabled(false)
        actionBar.setDisplayShowHomeEnabled(true)

        actionBar.setDisplayHomeAsUpEnabled(false)
        // An elevation of zero removes the shadow under the action bar.
        actionBar.elevation = 0f
    }
}
