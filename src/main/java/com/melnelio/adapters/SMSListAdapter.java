/*
 * Binds a list of SMSModel messages to a RecyclerView, picking one of several row layouts from the
 * type stored in each message's SMSDataModel. getItemViewType maps a message to that type.
 * onCreateViewHolder inflates the matching layout and attaches a row click that forwards to the
 * ClickListener. onBindViewHolder then casts the holder back and fills its views from the message.
 * Order rows rebuild a block of address lines in index order and label address entries with
 * successive letters from LetterByNumber. The theme passed to the constructor decides card and
 * text colours, and getItemCount reports zero until setItems supplies a list.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.image_loader.ImageLoader;
import com.melnelio.model.SMSAddressModel;
import com.melnelio.model.SMSDataModel;
import com.melnelio.model.SMSModel;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.utils.ImageUtils;
import com.melnelio.utils.MTextUtils;

import java.util.HashMap;
import java.util.List;

public class SMSListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives row and image taps. When it is null, no row click listener is attached in
     * onCreateViewHolder and the image listeners in MessViewHolder do nothing.
     */
    private ClickListener onClickInterface;
    private List<SMSModel> items;
    private LayoutInflater inflater;
    /**
     * Compared with BaseActivity.THEME_DARK for card backgrounds and with BaseActivity.THEME_LIGHT
     * for address-line colours. Any other value therefore gets light cards but the non-light text
     * branch in addTextLineSms.
     */
    private int theme;
    private Context ctx;
    /**
     * Holds 33 label letters, indexed by the running counter in onBindViewHolder. The counter
     * wraps to index 0 after the last entry, so the 34th labelled address line reuses the first
     * letter.
     */
    private String[] LetterByNumber = new String[]{
            "А",
            "Б",
            "В",
            "Г",
            "Д",
            "Е",
            "Ё",
            "Ж",
            "З",
            "И",
            "Й",
            "К",
            "Л",
            "М",
            "Н",
            "О",
            "П",
            "Р",
            "С",
            "Т",
            "У",
            "Ф",
            "Х",
            "Ц",
            "Ч",
            "Ш",
            "Щ",
            "Ъ",
            "Ы",
            "Ь",
            "Э",
            "Ю",
            "Я"};

    /**
     * The inflater is created once from the given context and reused for every row and every
     * address line built in addTextLineSms.
     */
    public SMSListAdapter(Context context, int theme, ClickListener onClickListener) {
        this.theme = theme;
        onClickInterface = onClickListener;
        inflater = LayoutInflater.from(context);
        ctx = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types 1 and 2 share SOSViewHolder, but only type 1 gets a row click listener, so taps on
        // the type 2 layout reach nothing. Every type other than 1 to 4, including 0 for messages
        // without data, falls to the plain message layout.
        switch (viewType) {

            case 1:
            case 2:

                View v;

                if (viewType == 1) {

                    v = inflater.inflate(R.layout.cell_sms_sos, parent, false);
                    if (onClickInterface != null)
                        v.setOnClickListener((view -> onClickInterface.onItemClick(view)));
                } else

                    v = inflater.inflate(R.layout.cell_sms_sos_canceled, parent, false);


                holder = new SOSViewHolder(v);
                break;
            case 3:

                v = inflater.inflate(R.layout.cell_sms_order, parent, false);
                if (onClickInterface != null)
                    v.setOnClickListener((view -> onClickInterface.onItemClick(view)));

                holder = new OrderViewHolder(v);

                break;

            case 4:

                v = inflater.inflate(R.layout.cell_sms_auto_inspection, parent, false);
                if (onClickInterface != null)
                    v.setOnClickListener((view -> onClickInterface.onItemClick(view)));

                holder = new InspectionViewHolder(v);

                break;

            default:

                v = inflater.inflate(R.layout.cell_sms, parent, false);
                if (onClickInterface != null)
                    v.setOnClickListener((view -> onClickInterface.onItemClick(view)));

                holder = new MessViewHolder(v);

                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The view type is read again through getItemViewType, so each cast below matches the
        // holder class that onCreateViewHolder built for the same type.
        SMSModel sms = getItem(position);
        SMSDataModel smsData = sms.getSmsData();
        switch (getItemViewType(position)) {
            case 1:
            case 2:

                final SOSViewHolder h1 = (SOSViewHolder) holder;

                h1.sosText.setText(smsData.getText());
                h1.sosDate.setText(sms.getDate());
                // The read or unread icon is set in every branch, because a recycled holder would
                // otherwise keep the icon from the message it showed before.
                h1.icReaded.setImageDrawable(ImageUtils.getVecorDrawable(ctx, sms.isReaded() ? R.drawable.ic_message_opened_15dp : R.drawable.ic_message_15dp));
                break;

            case 3:

                final OrderViewHolder h = (OrderViewHolder) holder;

                h.orderByTaximeter.setVisibility(smsData.isOrderByTaximeter() ? View.VISIBLE : View.GONE);

                h.icReaded.setImageDrawable(ImageUtils.getVecorDrawable(ctx, sms.isReaded() ? R.drawable.ic_message_opened_15dp : R.drawable.ic_message_15dp));

                // Each image view is hidden when its URL is empty. Otherwise it is made visible
                // and loadImage starts loading it, so a recycled row never shows an image slot the
                // current message lacks.
                if (MTextUtils.isEmpty(smsData.getImg1())) {
                    h.sms_img1.setVisibility(View.GONE);
                } else {
                    h.sms_img1.setVisibility(View.VISIBLE);
                    loadImage(h.sms_img1, smsData.getImg1());
                }
                if (MTextUtils.isEmpty(smsData.getImg2())) {
                    h.sms_img2.setVisibility(View.GONE);
                } else {
                    h.sms_img2.setVisibility(View.VISIBLE);
                    loadImage(h.sms_img2, smsData.getImg2());
                }

                // Price and payment text are written only when the price is present. When it is
                // absent, stale text from a recycled holder stays in the views, but the visibility
                // lines below hide them. Payment visibility follows the price, not the payment
                // string.
                if (!MTextUtils.isEmpty(smsData.getPrice1())) {
                    h.sms_price1.setText(smsData.getPrice1());
                    h.sms_payment1.setText(MTextUtils.isEmpty(smsData.getPayment1()) ? "" : smsData.getPayment1());
                }

                h.sms_price1.setVisibility(MTextUtils.isEmpty(smsData.getPrice1()) ? View.GONE : View.VISIBLE);
                h.sms_payment1.setVisibility(MTextUtils.isEmpty(smsData.getPrice1()) ? View.GONE : View.VISIBLE);

                if (!MTextUtils.isEmpty(smsData.getPrice2())) {
                    h.sms_price2.setText(smsData.getPrice2());
                    h.sms_payment2.setText(MTextUtils.isEmpty(smsData.getPayment2()) ? "" : smsData.getPayment2());
                }

                // The driver price row is shown only with a non-empty value, and its text is
                // replaced on each bind.
                if (!MTextUtils.isEmpty(smsData.getDriverPrice())) {
                    h.driverPrice.setVisibility(View.VISIBLE);
                    h.driverPrice.setText(smsData.getDriverPrice());
                } else
                    h.driverPrice.setVisibility(View.GONE);

                h.sms_price2.setVisibility(MTextUtils.isEmpty(smsData.getPrice2()) ? View.GONE : View.VISIBLE);
                h.sms_payment2.setVisibility(MTextUtils.isEmpty(smsData.getPrice2()) ? View.GONE : View.VISIBLE);
                h.sms_name.setVisibility(MTextUtils.isEmpty(smsData.getContactName()) ? View.GONE : View.VISIBLE);
                h.sms_name.setText(smsData.getContactName());
                h.sms_time.setVisibility(MTextUtils.isEmpty(smsData.getTime()) ? View.GONE : View.VISIBLE);
                h.sms_time.setText(smsData.getTime());
                h.sms_date.setVisibility(MTextUtils.isEmpty(smsData.getDate()) ? View.GONE : View.VISIBLE);
                h.sms_date.setText(smsData.getDate());

                // Writing an empty string when the date is missing stops a recycled row from
                // keeping the previous message's receive date.
                if (!MTextUtils.isEmpty(sms.getDate()))
                    h.messReceiverDate.setText(sms.getDate());
                else
                    h.messReceiverDate.setText("");

                // The warning label and its text share one visibility test. The text is replaced
                // only when a warning exists, and it is hidden otherwise.
                h.warn.setVisibility(MTextUtils.isEmpty(smsData.getWarmingMess()) ? View.GONE : View.VISIBLE);
                h.warn_text.setVisibility(MTextUtils.isEmpty(smsData.getWarmingMess()) ? View.GONE : View.VISIBLE);
                if (!MTextUtils.isEmpty(smsData.getWarmingMess()))
                    h.warn_text.setText(smsData.getWarmingMess());


                LinearLayout l;
                HashMap<Integer, LinearLayout> sort = new HashMap<>(), sort2;
                HashMap<Integer, Integer> sort_type = new HashMap<>();

                // A recycled holder still carries the address rows from its last bind, so they are
                // removed before new ones are inflated.
                h.insertLayout.removeAllViews();
                if (smsData.getAddreses() != null) {

                    int i, max = 0;
                    // The body runs once and leaves through the break at its end. curr_letter is
                    // declared here, so lettering restarts from the first label for every message
                    // bound.
                    for (int type, curr_letter = 0; ; ) {

                        // Null entries are skipped. A repeated index overwrites the earlier row
                        // and type in both maps. max tracks the largest index so the loops below
                        // reach every entry. Entries with a negative index are stored but never
                        // visited, because the loops start at 0.
                        for (SMSAddressModel adr : smsData.getAddreses()) {
                            if (adr == null)
                                continue;

                            i = adr.getI();
                            if (i > max)
                                max = i;

                            type = adr.getType();

                            sort.put(i, addTextLineSms(adr));
                            sort_type.put(i, type);
                        }

                        sort2 = new HashMap<>();
                        String n;
                        // Indices are walked in ascending order, and containsKey skips gaps.
                        // Example: entries with indices 2 (type 0), 0 (type 0) and 1 (type 1) give
                        // index 0 the first letter, index 1 no letter, and index 2 the second
                        // letter.
                        for (i = 0; i <= max; i++) {
                            if (sort.containsKey(i)) {
                                l = sort.get(i);

                                // address lines get a letter label in order of appearance
                                if (sort_type.get(i) == 0) {

                                    n = LetterByNumber[curr_letter] + ":";

                                    // The counter advances for every type 0 line, even when the
                                    // name check below leaves the text unchanged, so later letters
                                    // depend on all earlier type 0 entries.
                                    if (++curr_letter >= 33)
                                        curr_letter = 0;

                                    TextView t = (TextView) l.findViewById(R.id.txt_1);
                                    // The letter replaces the name only when the name is exactly
                                    // "ADR". Any other name keeps its own text.
                                    if (t.getText().toString().compareTo("ADR") == 0)
                                        t.setText(n);
                                }

                                sort2.put(i, l);
                            }
                        }

                        break;
                    }

                    sort.clear();

                    // Rows are added to the layout in index order, whatever order the addresses
                    // had in the list.
                    for (i = 0; i <= max; i++) {
                        if (sort2.containsKey(i))
                            h.insertLayout.addView(sort2.get(i));
                    }
                    // Both temporary maps are cleared after use. The views they held now belong to
                    // insertLayout.
                    sort2.clear();
                }

                break;

            case 4:

                InspectionViewHolder h3 = (InspectionViewHolder) holder;
                h3.text.setText(smsData.getText());
                // Inspection rows always show the same inspection icon. Only the read marker and
                // the text change per message.
                h3.ic.setImageDrawable(ImageUtils.getVecorDrawable(ctx, R.drawable.ic_inspection_25dp));
                h3.icReaded.setImageDrawable(ImageUtils.getVecorDrawable(ctx, sms.isReaded() ? R.drawable.ic_message_opened_15dp : R.drawable.ic_message_15dp));
                h3.date.setText(smsData.getDate());

                break;

            default:

                MessViewHolder h0 = (MessViewHolder) holder;

                // Messages without data count as type 0. Type 6 on this plain layout switches the
                // card to the SOS background colour for the current theme.
                int type = smsData == null ? 0 : smsData.getType();
                String text;
                ((CardView) h0.itemView).setCardBackgroundColor(theme == BaseActivity.THEME_DARK ? ctx.getResources().getColor(type == 6 ? R.color.dark_cell_sms_sos_card_back : R.color.dark_cell_sms_card_back) : ctx.getResources().getColor(type == 6 ? R.color.light_cell_sms_sos_card_back : R.color.light_cell_sms_card_back));

                // The image container is shown only when at least one of the two image URLs is
                // non-empty. With no data at all, the container and both images are hidden.
                if (smsData != null) {

                    boolean hasImg = false;
                    if (MTextUtils.isEmpty(smsData.getImg1())) {
                        h0.sms_img1.setVisibility(View.GONE);
                    } else {
                        hasImg = true;
                        h0.sms_img1.setVisibility(View.VISIBLE);
                        loadImage(h0.sms_img1, smsData.getImg1());
                    }
                    if (MTextUtils.isEmpty(smsData.getImg2())) {
                        h0.sms_img2.setVisibility(View.GONE);
                    } else {
                        hasImg = true;
                        h0.sms_img2.setVisibility(View.VISIBLE);
                        loadImage(h0.sms_img2, smsData.getImg2());
                    }
                    h0.img_layer.setVisibility(hasImg ? View.VISIBLE : View.GONE);
                } else {
                    h0.img_layer.setVisibility(View.GONE);
                    h0.sms_img1.setVisibility(View.GONE);
                    h0.sms_img2.setVisibility(View.GONE);
                }

                // The raw message text is the fallback, and a non-empty text in the data model
                // takes precedence over it.
                text = sms.getMess();

                if (smsData != null && !MTextUtils.isEmpty(smsData.getText()))
                    text = smsData.getText();

                // Each fixed label is wrapped in a font colour tag and each ";[NEWLINE]" becomes a
                // br tag, then Html.fromHtml turns the result into styled text. Labels match
                // exactly, including the trailing colon or space. The numbered cost labels are
                // untouched by the plain cost replacement, because a space and digit come before
                // their colon.
                h0.text.setText(
                        Html.fromHtml(
                                text
                                        .replace("Имя:", "<font color=\"#68dc00\">Имя:</font>")
                                        .replace("Б/Н", "<font color=\"#ff6363\">Б/Н</font>")
                                        .replace("Заказ СНЯТ ", "<font color=\"#fd0000\">Заказ СНЯТ </font>")
                                        .replace("Подача:", "<font color=\"#68dc00\">Подача:</font>")
                                        .replace("Промежуточный:", "<font color=\"#68dc00\">Промежуточный:</font>")
                                        .replace("Назначение:", "<font color=\"#68dc00\">Назначение:</font>")
                                        .replace("Стоимость:", "<font color=\"#dc7c00\">Стоимость:</font>")
                                        .replace("Стоимость 1:", "<font color=\"#dc7c00\">Стоимость 1:</font>")
                                        .replace("Стоимость 2:", "<font color=\"#dc7c00\">Стоимость 2:</font>")
                                        .replace("Примечания:", "<font color=\"#68dc00\">Примечания:</font>")
                                        .replace(";[NEWLINE]", "<br/>")
                        )
                );

                h0.date.setText(sms.getDate());
                h0.icReaded.setImageDrawable(ImageUtils.getVecorDrawable(ctx, sms.isReaded() ? R.drawable.ic_message_opened_15dp : R.drawable.ic_message_15dp));

                break;
        }
    }

    @Override
    public int getItemViewType(int position) {

        SMSModel sms = getItem(position);

        // Returns 0 when a message has no data, which selects the plain message layout.
        return sms.getSmsData() == null ? 0 : sms.getSmsData().getType();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView asks for no rows until setItems is called.
        return items != null ? items.size() : 0;
    }

    /**
     * Any exception from the lookup, such as an out-of-range position or a null list, is swallowed
     * and the method returns null.
     */
    public SMSModel getItem(int position) {
        SMSModel model = null;
        try {
            model = items.get(position);
        } catch (Exception ignored) {
        }
        return model;
    }

    /**
     * Holds the plain message views. Image taps pass the row view rather than the image, with true
     * for the first image and false for the second, so the listener must find the position from
     * the row itself.
     */
    class MessViewHolder extends RecyclerView.ViewHolder {
        public TextView text, date;
        ImageView icReaded, sms_img1, sms_img2;
        View img_layer;

        MessViewHolder(View itemView) {

            super(itemView);

            text = itemView.findViewById(R.id.sms_text);
            date = itemView.findViewById(R.id.sms_received_date);
            icReaded = itemView.findViewById(R.id.ic_readed);
            img_layer = itemView.findViewById(R.id.sms_img_layer);
            sms_img1 = itemView.findViewById(R.id.sms_img1);
            sms_img2 = itemView.findViewById(R.id.sms_img2);

            sms_img1.setOnClickListener((view -> {
                if (onClickInterface != null)
                    onClickInterface.onImageClick(itemView, true);
            }));

            sms_img2.setOnClickListener((view -> {
                if (onClickInterface != null)
                    onClickInterface.onImageClick(itemView, false);
            }));
        }
    }

    /**
     * Holds the inspection row's text, its receive date, the fixed inspection icon and the read
     * marker.
     */
    private class InspectionViewHolder extends RecyclerView.ViewHolder {

        public TextView date, text;

        ImageView icReaded, ic;

        InspectionViewHolder(View itemView) {

            super(itemView);

            date = itemView.findViewById(R.id.sms_received_date);
            text = itemView.findViewById(R.id.text);
            icReaded = itemView.findViewById(R.id.ic_readed);
            ic = itemView.findViewById(R.id.ic);
        }
    }

    /**
     * Used for both SOS layouts, which must therefore share the sosText, receive date and
     * read-marker ids.
     */
    private class SOSViewHolder extends RecyclerView.ViewHolder {

        TextView sosText, sosDate;

        ImageView icReaded;

        SOSViewHolder(View itemView) {

            super(itemView);
            sosText = itemView.findViewById(R.id.sosText);
            sosDate = itemView.findViewById(R.id.sms_received_date);
            icReaded = itemView.findViewById(R.id.ic_readed);
        }
    }

    private class OrderViewHolder extends RecyclerView.ViewHolder {

        TextView messReceiverDate, sms_name, sms_price1, sms_price2, sms_payment1, sms_payment2, sms_time, sms_date, warn, warn_text, driverPrice;
        ImageView sms_img1, sms_img2, icReaded;
        LinearLayout insertLayout;
        View orderByTaximeter;

        /**
         * itemView is the same object as rowView once the super call returns, so the read-marker
         * lookup reads from this row's layout.
         */
        OrderViewHolder(View rowView) {
            super(rowView);

            messReceiverDate = rowView.findViewById(R.id.sms_received_date);
            sms_name = rowView.findViewById(R.id.sms_name);
            sms_price1 = rowView.findViewById(R.id.sms_money);
            sms_price2 = rowView.findViewById(R.id.sms_money_b);
            sms_payment1 = rowView.findViewById(R.id.sms_money_type);
            sms_payment2 = rowView.findViewById(R.id.sms_money_type_b);
            driverPrice = rowView.findViewById(R.id.sms_driver_price);
            sms_time = rowView.findViewById(R.id.sms_time);
            sms_date = rowView.findViewById(R.id.sms_dat);
            orderByTaximeter = rowView.findViewById(R.id.orderByTaximeterMess);
            warn = rowView.findViewById(R.id.warn);
            warn_text = rowView.findViewById(R.id.warn_text);
            sms_img1 = rowView.findViewById(R.id.sms_img1);
            sms_img2 = rowView.findViewById(R.id.sms_img2);
            insertLayout = rowView.findViewById(R.id.smsInsertLayout);
            icReaded = itemView.findViewById(R.id.ic_readed);
        }
    }

    /**
     * Builds one address line. Type 0 uses the h_text layout, the only kind onBindViewHolder
     * relabels, and other types use v_text. Under the light theme the fixed resource colours are
     * always used. Under other themes the given colour string goes through Color.parseColor, which
     * throws IllegalArgumentException on an unparseable string, and the catch falls back to the
     * dark resource colour.
     */
    private LinearLayout addTextLineSms(SMSAddressModel adr) {

        LinearLayout line_1 = adr.getType() == 0 ? (LinearLayout) inflater.inflate(R.layout.h_text, null, false) : (LinearLayout) inflater.inflate(R.layout.v_text, null, false);

        TextView name = line_1.findViewById(R.id.txt_1);
        name.setText(adr.getName());

        if (adr.getColorName() != null) {

            try {
                name.setTextColor(theme == BaseActivity.THEME_LIGHT ? ctx.getResources().getColor(R.color.light_base_letter_text_color) : Color.parseColor(adr.getColorName()));
            } catch (Exception e) {

                name.setTextColor(ctx.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_letter_text_color : R.color.dark_base_letter_text_color));
            }
        } else name.setTextColor(ctx.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_letter_text_color : R.color.dark_base_letter_text_color));

        TextView descr = line_1.findViewById(R.id.txt_2);
        descr.setText(adr.getDescr());

        if (adr.getColorDescr() != null) {

            try {
                descr.setTextColor(theme == BaseActivity.THEME_LIGHT ? ctx.getResources().getColor(R.color.light_base_text_color) : Color.parseColor(adr.getColorDescr()));
            } catch (Exception e) {
                descr.setTextColor(ctx.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));
            }
        } else descr.setTextColor(ctx.getResources().getColor(theme == BaseActivity.THEME_LIGHT ? R.color.light_base_text_color : R.color.dark_base_text_color));


        // A zoom of exactly 1 selects the large size, and any other value the normal one.
        // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling it
        // twice.
        if (adr.getTextZoom() == 1)
            descr.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.h_text_size_big));
        else descr.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.h_text_size));

        return line_1;
    }

    /**
     * The size parameters are appended as text to the given URL. The request is cached for four
     * days and shows the launcher icon as a placeholder until the image arrives.
     */
    private void loadImage(ImageView img, String url) {

        ImageLoader.Builder(ctx, url + "&w=400&h=0")
                .cacheDays(4)
                .placeHolder(R.mipmap.ic_launcher).intro(img);
    }

    /**
     * Keeps the given list reference rather than a copy, so later changes to that list are seen by
     * getItem and getItemCount. No change notification is sent here, so the caller triggers the
     * refresh.
     */
    public void setItems(List<SMSModel> items) {
        this.items = items;
    }

    /**
     * onItemClick receives the tapped row. onImageClick receives the row of a plain message and
     * whether the first image was tapped.
     */
    public interface ClickListener {
        void onItemClick(View v);

        void onImageClick(View v, boolean isIm1);
    }
}
