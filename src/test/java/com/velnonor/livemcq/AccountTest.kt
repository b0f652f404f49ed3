/*
 * Robolectric tests that drive the account flows through the real screens: launch, sign up, log
 * in, password reset and log out. Each test starts from TestSupport.reset, seeds accounts and data
 * through TestSupport, opens SplashActivity with start, and moves from screen to screen with
 * follow, which builds whatever activity the previous one last launched. Assertions check the
 * screen reached, the latest toast, database contents and the AppPrefs cache.
 */
package com.velnonor.livemcq

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Start, sign up, log in, reset password, log out, through the app's screens. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Runs before every test so no account, data or prefs carry over between tests.
     */
    @Before fun setUp() = TestSupport.reset()

    /**
     * Same file name the activities write to, so the tests read exactly what the screens cached.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    /** The launcher screen, run past its 1.2 s delay; returns the screen it opened. */
    private fun start(): Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advancing the main looper two seconds passes the splash delay so its navigation fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return follow(splash)
    }

    /** Opens the screen [from] started last. */
    private fun follow(from: Activity): Activity {
        // Null when nothing was started, and the !! below then fails the test; tests that expect
        // no navigation assert null directly instead.
        val intent = shadowOf(from).nextStartedActivity
        // Builds the started class with the very same intent, so its extras reach the new screen,
        // and setup takes it to resumed.
        val next = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        TestSupport.idle()
        return next
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Each tap is followed by TestSupport.idle, so assertions run after whatever the click posted.
     */
    private fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); TestSupport.idle() }

    private fun logIn(login: Activity, password: String) {
        // Always uses the seeded email; only the password varies between calls.
        login.type(R.id.etEmail, "rahim@example.com"); login.type(R.id.etPassword, password); login.tap(R.id.btnLogin)
    }

    @Test fun startOpensLoginWhenSignedOutAndHomeWhenSignedIn() {
        // With no user signed in, the splash opens login.
        assertEquals(LoginActivity::class.java, start().javaClass)
        val uid = TestSupport.signUp("rahim@example.com")
        // Seeded stats let the next assertions confirm that the signed-in start copies totalExams
        // into prefs.
        TestSupport.put("users/$uid/stats/totalExams", 3)
        assertEquals(MainActivity::class.java, start().javaClass)
        assertEquals("Rahim", prefs.getString("userName", null))
        assertEquals(3, prefs.getInt("totalExams", 0))
    }

    @Test fun signUpRefusesEmptyFieldAndUsedPhoneThenOpensHome() {
        // Creates an account holding this phone and signs out, so the form's duplicate check has
        // something to match.
        TestSupport.signUp("karim@example.com", phone = "01722222222"); FirebaseAuth.getInstance().signOut()
        val login = start()
        login.tap(R.id.tvGoToSignup)
        val signup = follow(login)
        signup.type(R.id.etName, "Rahim"); signup.type(R.id.etEmail, "rahim@example.com")
        signup.type(R.id.etPassword, "secret1"); signup.type(R.id.etConfirmPassword, "secret1")
        // Phone is still empty here, so the fill-all check fires before any lookup.
        signup.tap(R.id.btnSignup)
        assertEquals(signup.getString(R.string.please_fill_all), ShadowToast.getTextOfLatestToast())
        signup.type(R.id.etPhone, "01722222222"); signup.tap(R.id.btnSignup)
        assertEquals("এই ফোন নম্বরটি দিয়ে ইতিমধ্যে একটি অ্যাকাউন্ট তৈরি করা হয়েছে", ShadowToast.getTextOfLatestToast())
        // A used phone must not open any screen.
        assertNull(shadowOf(signup).nextStartedActivity)
        signup.type(R.id.etPhone, "01711111111"); signup.tap(R.id.btnSignup)
        assertEquals(MainActivity::class.java, follow(signup).javaClass)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The stored user node must hold exactly these four fields, with provider recorded as
        // email.
        assertEquals(mapOf("name" to "Rahim", "email" to "rahim@example.com", "phone" to "01711111111", "provider" to "email"), TestSupport.read("users/$uid"))
    }

    @Test fun logInRefusesWrongPasswordThenCachesProfileAndOpensHome() {
        TestSupport.signUp("rahim@example.com"); FirebaseAuth.getInstance().signOut()
        val login = start()
        login.tap(R.id.btnLogin)
        assertEquals(login.getString(R.string.please_fill_all), ShadowToast.getTextOfLatestToast())
        // A password of valid length but wrong value gets past the form checks and is refused by
        // the sign-in.
        logIn(login, "wrong12")
        assertEquals(login.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        logIn(login, "secret1")
        assertEquals(MainActivity::class.java, follow(login).javaClass)
        // The phone comes from the account seeded by TestSupport.signUp, showing that login copies
        // the profile into prefs.
        assertEquals("01711111111", prefs.getString("userPhone", null))
    }

    @Test fun resetPasswordRefusesWrongCodeThenOnlyTheNewPasswordSignsIn() {
        TestSupport.signUp("rahim@example.com"); FirebaseAuth.getInstance().signOut()
        val login = start()
        login.tap(R.id.tvForgotPassword)
        val forgot = follow(login)
        forgot.tap(R.id.btnSendReset)
        assertEquals("ইমেইল লিখুন", forgot.findViewById<EditText>(R.id.etForgotEmail).error)
        forgot.type(R.id.etForgotEmail, "rahim@example.com"); forgot.tap(R.id.btnSendReset)
        val verify = follow(forgot)
        // The reset code is taken as the last six characters of the latest log line under the
        // FirebaseFunctions tag.
        val code = ShadowLog.getLogsForTag("FirebaseFunctions").last().msg.takeLast(6)
        // Picks a code that always differs from the real one.
        verify.type(R.id.etOtpCode, if (code == "000000") "111111" else "000000"); verify.type(R.id.etNewPassword, "newpass1")
        verify.tap(R.id.btnVerifyAndReset)
        assertNull(shadowOf(verify).nextStartedActivity)
        verify.type(R.id.etOtpCode, code); verify.tap(R.id.btnVerifyAndReset)
        val login2 = follow(verify)
        assertEquals(LoginActivity::class.java, login2.javaClass)
        // The old password must now be refused.
        logIn(login2, "secret1")
        assertEquals(login2.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast())
        logIn(login2, "newpass1")
        assertEquals(MainActivity::class.java, follow(login2).javaClass)
    }

    @Test fun logOutFromProfileClearsPrefsAndOpensLogin() {
        TestSupport.signUp("rahim@example.com")
        val home = start()
        // Profile is reached through the bottom navigation, as a user would reach it.
        home.findViewById<View>(R.id.bottom_navigation).findViewById<View>(R.id.nav_profile).performClick()
        val profile = follow(home)
        profile.tap(R.id.btnLogout)
        assertEquals(LoginActivity::class.java, follow(profile).javaClass)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logout must clear the cached prefs as well as the auth session.
        assertNull(prefs.getString("userName", null))
    }
}
