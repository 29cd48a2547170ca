/*
 * Binds a list of restaurants to RecyclerView rows showing the address, the distance from a fixed
 * point, an open or closed icon, a seven-day table of opening and closing times, and a phone line.
 * onCreateViewHolder inflates the row and saves the parent's context, which onBindViewHolder later
 * uses to load font assets and start map or dialer activities. Each bind fills the ViewHolder from
 * one Restaurants entry, and checkDistance turns the straight-line distance into miles or
 * kilometres. Label texts come from the shared localization in TempDataStorage, so rows show empty
 * labels when a key is absent.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.Calendar
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.TempDataStorage

/**
 * The longitude and latitude arguments are not kept as fields; they are only copied into
 * myLocation below, so every row measures its distance from this one point.
 */
class WorkScheduleAdapter(var locations:ArrayList<Restaurants> = arrayListOf(),
                          longitude:Double,
                          latitude:Double) : RecyclerView.Adapter<WorkScheduleAdapter.ViewHolder>() {
    /**
     * Stays null until the first onCreateViewHolder call; font loading and both click handlers
     * reach it through safe calls.
     */
    private var context:Context? = null
    /**
     * Built once when the adapter is created, so moving the reference point needs a new adapter.
     */
    private val myLocation = Location("myLocation").apply {
        this.longitude = longitude
        this.latitude = latitude
    }
    /**
     * Read from TempDataStorage once, when the adapter is created; every label lookup in
     * onBindViewHolder goes through this reference.
     */
    private val loc = TempDataStorage.localization
    /**
     * Caches every view of one row so a bind needs no further findViewById calls: the label,
     * opening time and closing time for each day, plus address, distance and phone.
     */
    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var address = itemView.findViewById<TextView>(R.id.address)
        var distance = itemView.findViewById<TextView>(R.id.distance)

        var openingTimesLabel = itemView.findViewById<TextView>(R.id.openingTimesLabel)
        var mondayLabel:TextView = itemView.findViewById(R.id.mondayLabel)
        var tuesdayLabel: TextView = itemView.findViewById(R.id.tuesdayLabel)
        var wednesdayLabel: TextView = itemView.findViewById(R.id.wednesdayLabel)
        var thursdayLabel: TextView = itemView.findViewById(R.id.thursdayLabel)
        var fridayLabel: TextView = itemView.findViewById(R.id.fridayLabel)
        var saturdayLabel: TextView = itemView.findViewById(R.id.saturdayLabel)
        var sundayLabel: TextView = itemView.findViewById(R.id.sundayLabel)


        var mondayStart:TextView = itemView.findViewById(R.id.mondayStart)
        var tuesdayStart: TextView = itemView.findViewById(R.id.tuesdayStart)
        var wednesdayStart: TextView = itemView.findViewById(R.id.wednesdayStart)
        var thursdayStart: TextView = itemView.findViewById(R.id.thursdayStart)
        var fridayStart: TextView = itemView.findViewById(R.id.fridayStart)
        var saturdayStart: TextView = itemView.findViewById(R.id.saturdayStart)
        var sundayStart: TextView = itemView.findViewById(R.id.sundayStart)


        var mondayEnd:TextView = itemView.findViewById(R.id.mondayEnd)
        var tuesdayEnd: TextView = itemView.findViewById(R.id.tuesdayEnd)
        var wednesdayEnd: TextView = itemView.findViewById(R.id.wednesdayEnd)
        var thursdayEnd: TextView = itemView.findViewById(R.id.thursdayEnd)
        var fridayEnd: TextView = itemView.findViewById(R.id.fridayEnd)
        var saturdayEnd: TextView = itemView.findViewById(R.id.saturdayEnd)
        var sundayEnd: TextView = itemView.findViewById(R.id.sundayEnd)
        var phoneNumber: TextView = itemView.findViewById(R.id.phoneNumber)

    }

    /**
     * Saves the parent's context before inflating; passing false keeps the inflated row detached
     * so RecyclerView can attach it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        context = parent?.context
        return ViewHolder(
                LayoutInflater.from(parent?.context).inflate(R.layout.schedule_item_style,
                        parent,
                        false)
        )
    }
    /**
     * Reads the current list size, so swapping or editing locations only shows up in the rows
     * after RecyclerView is notified.
     */
    override fun getItemCount(): Int {
        return locations.size
    }
    /**
     * Rewrites every text, typeface, icon and listener of a reused holder from the entry at this
     * position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentLocation = locations[position]
        holder.let {
            it.address.text = currentLocation.address
            val schedule = currentLocation.workTime

            // A missing workTime object or a missing single time both show "-", so one closed day
            // does not blank the rest of the week.
            it.mondayStart.text = schedule?.monOpen ?: "-"
            it.tuesdayStart.text = schedule?.tueOpen ?: "-"
            it.wednesdayStart.text = schedule?.wedOpen ?: "-"
            it.thursdayStart.text = schedule?.thuOpen ?: "-"
            it.fridayStart.text = schedule?.friOpen ?: "-"
            it.saturdayStart.text = schedule?.satOpen ?: "-"
            it.sundayStart.text = schedule?.sunOpen ?: "-"

            it.mondayEnd.text = schedule?.monClose ?: "-"
            it.tuesdayEnd.text = schedule?.tueClose ?: "-"
            it.wednesdayEnd.text = schedule?.wedClose ?: "-"
            it.thursdayEnd.text = schedule?.thuClose ?: "-"
            it.fridayEnd.text = schedule?.friClose ?: "-"
            it.saturdayEnd.text = schedule?.satClose ?: "-"
            it.sundayEnd.text = schedule?.sunClose ?: "-"
            // A restaurant without coordinates is measured from latitude 0, longitude 0.
            val location = Location("location").apply {
                longitude = currentLocation.coordinates?.longitude ?: 0.0
                latitude = currentLocation.coordinates?.latitude ?: 0.0
            }
            val distance = checkDistance(location)
            it.distance.text = distance

            // The open icon appears only for true; any other value gets the closed icon.
            when(currentLocation.isOpen){
                true -> it.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon,0,0,0 )
                else -> it.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon,0,0,0 )
            }
            // Highlight today's row; 0 is Sunday
            val calendarDayNumber = Calendar.getInstance(Locale.getDefault()).get(Calendar.DAY_OF_WEEK) - 1
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on a Saturday 7 - 1 = 6
            // picks the last branch. Only today's label, start and end views get the darker
            // colour; this block does not touch the other days' colours.
            when(calendarDayNumber){
                0 -> {

                    it.sundayLabel.setTextColor(Color.parseColor("#333333"))
                    it.sundayStart.setTextColor(Color.parseColor("#333333"))
                    it.sundayEnd.setTextColor(Color.parseColor("#333333"))
                }
                1 -> {
                    it.mondayLabel.setTextColor(Color.parseColor("#333333"))
                    it.mondayStart.setTextColor(Color.parseColor("#333333"))
                    it.mondayEnd.setTextColor(Color.parseColor("#333333"))
                }
                2 -> {

                    it.tuesdayLabel.setTextColor(Color.parseColor("#333333"))
                    it.tuesdayStart.setTextColor(Color.parseColor("#333333"))
                    it.tuesdayEnd.setTextColor(Color.parseColor("#333333"))
                } 3 -> {

                    it.wednesdayLabel.setTextColor(Color.parseColor("#333333"))
                    it.wednesdayStart.setTextColor(Color.parseColor("#333333"))
                    it.wednesdayEnd.setTextColor(Color.parseColor("#333333"))
                } 4 -> {
                    it.thursdayStart.setTextColor(Color.parseColor("#333333"))
                    it.thursdayLabel.setTextColor(Color.parseColor("#333333"))
                    it.thursdayEnd.setTextColor(Color.parseColor("#333333"))
                } 5 -> {
                    it.fridayEnd.setTextColor(Color.parseColor("#333333"))
                    it.fridayLabel.setTextColor(Color.parseColor("#333333"))
                    it.fridayStart.setTextColor(Color.parseColor("#333333"))
                }
                6 -> {
                    it.saturdayEnd.setTextColor(Color.parseColor("#333333"))
                    it.saturdayLabel.setTextColor(Color.parseColor("#333333"))
                    it.saturdayStart.setTextColor(Color.parseColor("#333333"))
                }
            }
            // Both typefaces are loaded from the assets again on every bind.
            val font = "OpenSans-Bold.otf"
            val typeBold = Typeface.createFromAsset(context?.assets, font)
            it.address.typeface = typeBold

            val fontSmall = "OpenSans-Semibold.otf"
            val typeSmall = Typeface.createFromAsset(context?.assets, fontSmall)
            it.distance.typeface = typeSmall

            it.openingTimesLabel.typeface = typeSmall
            it.sundayEnd.typeface = typeSmall
            it.sundayLabel.typeface = typeSmall
            it.sundayStart.typeface = typeSmall
            it.saturdayEnd.typeface = typeSmall
            it.saturdayLabel.typeface = typeSmall
            it.saturdayStart.typeface = typeSmall
            it.fridayEnd.typeface = typeSmall
            it.fridayLabel.typeface = typeSmall
            it.fridayStart.typeface = typeSmall
            it.thursdayStart.typeface = typeSmall
            it.thursdayLabel.typeface = typeSmall
            it.thursdayEnd.typeface = typeSmall
            it.wednesdayLabel.typeface = typeSmall
            it.wednesdayStart.typeface = typeSmall
            it.wednesdayEnd.typeface = typeSmall
            it.tuesdayLabel.typeface = typeSmall
            it.tuesdayStart.typeface = typeSmall
            it.tuesdayEnd.typeface = typeSmall
            it.mondayEnd.typeface = typeSmall
            it.mondayStart.typeface = typeSmall
            it.mondayLabel.typeface = typeSmall

            // Key days_1 fills Monday and days_7 fills Sunday. A missing key yields null, which
            // leaves that TextView empty.
            it.openingTimesLabel.text = loc?.localization?.get("offers.information.working.time")
            it.mondayLabel.text = loc?.localization?.get("days_1")
            it.tuesdayLabel.text = loc?.localization?.get("days_2")
            it.wednesdayLabel.text = loc?.localization?.get("days_3")
            it.thursdayLabel.text = loc?.localization?.get("days_4")
            it.fridayLabel.text = loc?.localization?.get("days_5")
            it.saturdayLabel.text = loc?.localization?.get("days_6")
            it.sundayLabel.text = loc?.localization?.get("days_7")

            // With no phone label, the label is left empty and the let block below adds no spans.
            val tempPhoneText =  (loc?.localization?.get("offers.information.contact.phone") ?: "")+
                    " :  "+(currentLocation.phone ?: "")
            // Built from the full string first so the spans below can use offsets into it.
            val span = SpannableStringBuilder(tempPhoneText)
            // Inside this let, it is the phone label string, not the holder. Example: label
            // "Phone" (5 characters) gives "Phone :  555"; the colour span starts at index 7 and
            // covers the two spaces and the number.
            loc?.localization?.get("offers.information.contact.phone")?.let {
                val boldFont = "OpenSans-Semibold.otf"
                val boldStyle = Typeface.createFromAsset(context?.assets, boldFont)
                span.setSpan(StyleSpan(boldStyle.style), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Colour the number after the label and the separator
                span.setSpan(ForegroundColorSpan(Color.parseColor("#6C36B3")), it.length + 2, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            it.phoneNumber.text = span

            // The listener captures currentLocation from this bind, and a later bind of the same
            // holder replaces it.
            it.address.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    // If either coordinate is missing, the click does nothing and no intent is
                    // sent.
                    val latitude = currentLocation.coordinates?.latitude ?: return
                    val longitude = currentLocation.coordinates?.longitude ?: return
                    // The geo URI carries the same point as both the map centre and the search
                    // query, so map apps drop a marker there. Example: 50.45, 30.52 gives
                    // "geo:50.45,30.52?q=50.45,30.52".
                    val intent = Intent(Intent.ACTION_VIEW,
                            Uri.parse(
                                    "geo:" +
                                    "${latitude},${longitude}" +
                                    "?q=" +
                                    "${latitude},${longitude}"
                            )
                    )
                    // The chooser lets the user pick among the installed map apps each time
                    // instead of using a saved default.
                    context?.startActivity(Intent.createChooser(intent,"Choose app"))

                }
            })
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            it.phoneNumber.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                  // Uri.fromParts encodes the phone string as the scheme-specific part of a tel
                  // URI.
                  val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",currentLocation.phone, null))
                    context?.startActivity(intent)
                }
            })
        }
    }
    // Miles for the US and Canada, kilometres elsewhere
    private fun checkDistance(location: Location):String{
        if (myLocation == null){
            return ""
        }else{
            // distanceTo returns metres as a Float, measured over the earth's surface between the
            // two points.
            val distance = location.distanceTo(myLocation)
            var newDistance = ""
            // A null country, or any code other than "US" and "CA", falls through to kilometres.
            val localZone = TempDataStorage.country?.code
            // The default locale sets the decimal separator, so the same distance can print as
            // "2.50" or "2,50".
            val format = Formatter(StringBuilder(), Locale.getDefault())
            when(localZone){
                "US"-> {
                    // The divisor 1609 is the number of metres per mile used here, so 3218 m
                    // prints as "2.00 mi".
                    newDistance = format.format("%.2f mi", (distance/(1609))).toString()
                    return newDistance
                }
                "CA" -> {
                    newDistance = format.format("%.2f mi", (distance/(1609))).toString()
                    return newDistance
                }
                else -> {
                    // Example: 2500 m / 1000 prints as "2.50 km", always rounded to two decimal
                    // places.
                    newDistance = format.format("%.2f km",(distance/(1000))).toString()
                    return newDistance
                }
            }
        }
    }
}
