package com.velnonor.livemcq

/**
 * All-default parameters make Kotlin generate a no-argument constructor.
 */
data class SubjectModel(
    var id: String = "",
    var name: String = "",
    var icon: String = "" // ড্রয়েবল রিসোর্সের নাম (String) হিসেবে সেভ হবে
)
