/*
 * Builds a row of single-digit EditText boxes in code, one per requested length, and joins their
 * text into a PIN for the host activity. Arguments written by newInstance are read in onCreate,
 * the host listener is picked up in onAttach, and onCreateView fills the boxes list that the text
 * watchers and clearPin share. Each typed digit moves focus onward, and once every box holds a
 * digit submitPin is called. clearPin empties the row for another try.
 */
package com.melrorel.campusshield.accessories

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.melrorel.shared.APP_COLOR_PRIMARY
import com.melrorel.shared.helpers.dpToPixels

/**
 * A row of one-digit boxes. When every box holds a digit the code goes to the host's
 * [OnFragmentInteractionListener.submitPin].
 */
class PinFragment : Fragment() {
    private var length: Int = 4
    private var boxColor: String = APP_COLOR_PRIMARY
    private var textColor: String = "#ffffff"
    /**
     * Null when the host activity does not implement the interface, and in that case the PIN is
     * never delivered.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * onCreateView fills this in display order. The watchers index into it by position, and
     * clearPin walks it.
     */
    private val boxes = mutableListOf<EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing keys keep the defaults, so a fragment made without arguments shows four
            // boxes.
            length = it.getInt("length", length)
            boxColor = it.getString("boxColor") ?: boxColor
            textColor = it.getString("textColor") ?: textColor
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A safe cast, so a host without the interface leaves listener null instead of throwing.
        listener = context as? OnFragmentInteractionListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val row = LinearLayout(inflater.context)
        row.gravity = Gravity.CENTER
        // Cleared first so that a recreated view does not keep boxes from an earlier view, which
        // would shift the index lookups in the watchers.
        boxes.clear()
        for (i in 0 until length) {
            val box = EditText(inflater.context)
            box.inputType = InputType.TYPE_CLASS_NUMBER
            // LengthFilter(1) keeps at most one character per box, so the length of the joined
            // text equals the number of filled boxes.
            box.filters = arrayOf(InputFilter.LengthFilter(1))
            box.gravity = Gravity.CENTER
            // Callers pass their page's colour as boxColor, so each box is outlined in textColor.
            val outline = GradientDrawable()
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so the
            // colours passed in must be parseable.
            outline.setColor(Color.parseColor(boxColor))
            outline.setStroke(dpToPixels(inflater.context, 2f), Color.parseColor(textColor))
            box.background = outline
            box.setTextColor(Color.parseColor(textColor))
            box.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Returns when a box is emptied, so deleting a digit neither moves focus nor
                    // submits. clearPin relies on this.
                    if (s.isNullOrEmpty()) return
                    // Moves on to the next box, or hands the code on once the last one is filled.
                    if (i < length - 1) boxes[i + 1].requestFocus()
                    val pin = boxes.joinToString("") { it.text.toString() }
                    // Submits only when every box holds a digit. With length 4 and boxes 1, 2,
                    // empty and 4, the joined text is 124, of length 3, so nothing is sent. The
                    // check runs for whichever box changed, so filling the gap afterwards still
                    // submits.
                    if (pin.length == length) listener?.submitPin(pin)
                }
            })
            // Zero width with weight 1 shares the row's width evenly among the boxes.
            val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            params.setMargins(dpToPixels(inflater.context, 4f), 0, dpToPixels(inflater.context, 4f), 0)
            row.addView(box, params)
            boxes.add(box)
        }
        return row
    }

    fun clearPin() {
        // Clearing fires each watcher with empty text, which returns early, so clearPin never
        // triggers a submit.
        boxes.forEach { it.text.clear() }
        boxes.firstOrNull()?.requestFocus()
    }

    interface OnFragmentInteractionListener {
        fun submitPin(pin: String)
    }

    companion object {
        @JvmStatic
        fun newInstance(length: Int, boxColor: String, textColor: String): PinFragment {
            val fragment = PinFragment()
            val args = Bundle()
            args.putInt("length", length)
            args.putString("boxColor", boxColor)
            args.putString("textColor", textColor)
            fragment.arguments = args
            return fragment
        }
    }
}
