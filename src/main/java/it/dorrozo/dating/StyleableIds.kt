/*
 * Re-exports the custom views' R.styleable attribute arrays and UsernameAgeView's attribute
 * indices from one object.
 */
package it.dorrozo.dating

import com.selneria.app.R

/** The custom views' attribute arrays and indices (R.styleable; declared in res/values/attrs.xml). */
object StyleableIds {
    /**
     * Each array lists a view's attribute ids and is passed to obtainStyledAttributes when that
     * view reads its XML attributes.
     */
    val ActionBanner: IntArray = R.styleable.ActionBanner
    val AppBarProfileView: IntArray = R.styleable.AppBarProfileView
    val CollectionStatusLayout: IntArray = R.styleable.CollectionStatusLayout
    val CustomRadioGroup: IntArray = R.styleable.CustomRadioGroup
    val DateSelectorView: IntArray = R.styleable.DateSelectorView
    val FormTextInputLayout: IntArray = R.styleable.FormTextInputLayout
    val IconTextView: IntArray = R.styleable.IconTextView
    val LabelledSpinnerItem: IntArray = R.styleable.LabelledSpinnerItem
    val MessageView: IntArray = R.styleable.MessageView
    val ProgressButton: IntArray = R.styleable.ProgressButton
    val UsernameAgeView: IntArray = R.styleable.UsernameAgeView
    /**
     * This is an index into the TypedArray obtained with the UsernameAgeView array; it means
     * nothing with another view's array.
     */
    val UsernameAgeView_ageTextAppearance = R.styleable.UsernameAgeView_ageTextAppearance
    val UsernameAgeView_ageTextSize = R.styleable.UsernameAgeView_ageTextSize
    val UsernameAgeView_usernameTextAppearance = R.styleable.UsernameAgeView_usernameTextAppearance
    val UsernameAgeView_usernameTextSize = R.styleable.UsernameAgeView_usernameTextSize
}
