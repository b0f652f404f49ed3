/*
 * Turns the question-bank node into grid contents. If the node is missing, it writes nine default
 * categories and shows them. Otherwise it rewrites any old names found in nameFixMap in the
 * database and builds the list from the children. A tap on any category opens StudyExamActivity
 * with that category's name as CATEGORY_FILTER. The writes made here can cause the activity's
 * listener to fire again with the updated data.
 */
package com.velnonor.livemcq

import android.content.Intent
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SubjectValueListener(
    private val rv: RecyclerView,
    private val activity: QuestionBankActivity
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (!snapshot.exists()) {
            // ডিফল্ট ৯টি বিষয় নাম ও আইডিসহ (Firebase)
            val defaultCats = listOf(
                SubjectModel("qb1", "বিসিএস প্রিলি", "ic_real_bcs"),
                SubjectModel("qb2", "NTRCA", "ic_real_ntrca"),
                SubjectModel("qb3", "বাংলাদেশ ব্যাংক", "ic_real_bb"),
                SubjectModel("qb4", "প্রাইমারি শিক্ষক", "ic_premium_primary_teacher"),
                SubjectModel("qb5", "PSC ৯-১৩ তম গ্রেড", "ic_premium_psc_exam"),
                SubjectModel("qb6", "বাংলাদেশ বার কাউন্সিল", "ic_premium_bar_council"),
                SubjectModel("qb7", "অফিস সহকারী", "ic_premium_office_asst"),
                SubjectModel("qb8", "কম্পিউটার অপারেটর", "ic_premium_comp_operator"),
                SubjectModel("qb9", "অন্যান্য গুরুত্বপূর্ণ পরীক্ষা", "ic_real_other")
            )
            // Each default is saved under its own ID, so the next snapshot exists and takes the
            // else branch.
            defaultCats.forEach { activity.dbRef.child(it.id).setValue(it) }
            rv.adapter = QuestionBankGridAdapter(defaultCats) { category ->
                val intent = Intent(activity, StudyExamActivity::class.java)
                intent.putExtra("CATEGORY_FILTER", category.name)
                activity.startActivity(intent)
            }
        } else {
            // নাম মিলিয়ে নেওয়া (BEPZA -> বিইপিজেডএ, NTRCA -> এনটিআরসিএ)
            val nameFixMap = mapOf("BEPZA" to "বিইপিজেডএ", "NTRCA" to "এনটিআরসিএ")

            // ফায়ারবেসে পুরনো ইন্টারনাল নাম থাকলে তা আপডেট করে ফেলা
            snapshot.children.forEach { child ->
                val currentName = child.child("name").getSafeString()
                if(nameFixMap.containsKey(currentName)) {
                    // Only the stored entry changes; this snapshot still holds the old name, so
                    // the mapping is applied again when building the list below.
                    child.ref.child("name").setValue(nameFixMap[currentName])
                }
            }

            // A child with no key gets an empty ID.
            val list = snapshot.children.map { 
                val sub = SubjectModel(
                    it.key ?: "", 
                    it.child("name").getSafeString(), 
                    it.child("icon").getSafeString()
                )
                // Example: qb2 is seeded as "NTRCA", so the next snapshot shows it as "এনটিআরসিএ";
                // names not in the map stay as stored.
                sub.name = nameFixMap[sub.name] ?: sub.name // স্থানীয় ডিসপ্লে নাম ফিক্স
                sub
            }
            rv.adapter = QuestionBankGridAdapter(list) { category ->
                val intent = Intent(activity, StudyExamActivity::class.java)
                intent.putExtra("CATEGORY_FILTER", category.name)
                activity.startActivity(intent)
            }
        }
    }
    /**
     * On a failed or denied read only a toast is shown; the grid keeps whatever adapter it had.
     */
    override fun onCancelled(error: DatabaseError) { Toast.makeText(activity, activity.getString(R.string.error_loading), Toast.LENGTH_SHORT).show() }
}
