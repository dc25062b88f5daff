/*
 * Binds the current user's Realm-stored cards to swipeable list rows that show a brand icon, the
 * last four digits and the expiry date. createAdapter runs the query. generateView inflates a row
 * and attaches a ViewHolder as its tag, and fillValues reads that holder back and fills it from
 * the card at the position. Each row keeps one delete listener whose card is replaced on every
 * bind. Deleting asks for confirmation, then hands the card to DeleteCreditCardDialogFragment,
 * which removes it on the server and then locally. The brand-to-icon map is static and built on
 * the first bind.
 */
package lct.vdispatch.appBase.activities.payments.creditCards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.stripe.android.model.CardBrand;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.creditCards.editor.CreditCardEditorActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.commonAdapters.RealmSwipeBaseAdapter;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.ActivityUtils;

class CreditCardsAdapter extends RealmSwipeBaseAdapter<CreditCard> {

    /**
     * Keys are brand codes from the payment SDK's CardBrand values; values are drawable resource
     * ids.
     */
    private static Map<String, Integer> _brand2IconMap;

    private CreditCardsAdapter(Context context, OrderedRealmCollection<CreditCard> data) {
        super(context, data);
    }

    static CreditCardsAdapter createAdapter(Context context, Realm realm) {
        // Filters by the user signed in when the adapter is made, so cards stored under any other
        // user id never appear.
        RealmResults<CreditCard> data = realm.where(CreditCard.class).equalTo("userId", UserService.getInstance().getCurrentUser().id).findAll();
        return new CreditCardsAdapter(context, data);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the swipe base adapter which view in the row layout is the swipe container.
        return R.id.swipeLayout;
    }

    @Override
    public View generateView(int position, ViewGroup viewGroup) {
        View rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_credit_card_details, viewGroup, false);
        rowView.setTag(new ViewHolder(rowView));
        return rowView;
    }

    @Override
    public void fillValues(int position, View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        CreditCard creditCard = getItem(position);
        holder.populate(creditCard);
    }

    /**
     * Caches a row's views and owns its delete listener, so binding a reused row needs no view
     * lookups.
     */
    private class ViewHolder {
        private ImageView mImgCardType;
        private TextView mTvCardNumber;
        private TextView mTvCardExpire;
        private Button mBtnDelete;

        private DeleteOnClickListener mDeleteOnClickListener;

        ViewHolder(View view) {
            mImgCardType = (ImageView)view.findViewById(R.id.imgCardType);
            mTvCardNumber = (TextView)view.findViewById(R.id.tvCardNumber);
            mTvCardExpire = (TextView)view.findViewById(R.id.tvCardExpire);
            mBtnDelete = (Button)view.findViewById(R.id.btnDelete);

            // Created once per row view. Rows are reused for other positions, so populate swaps in
            // the card currently shown and Delete always targets that card.
            mDeleteOnClickListener = new DeleteOnClickListener();
            mBtnDelete.setOnClickListener(mDeleteOnClickListener);
        }

        void populate(CreditCard creditCard) {
			String brand = creditCard.getBrand();
			// Built lazily on first use and shared by all adapters through the static field. A
			// plain map, so the field holds no row, adapter or activity.
			if (_brand2IconMap == null) {
				HashMap<String, Integer> brand2IconMap = new HashMap<>();
				brand2IconMap.put(CardBrand.AmericanExpress.getCode(), R.drawable.card_brand_amex);
				brand2IconMap.put(CardBrand.Discover.getCode(), R.drawable.card_brand_discover);
				brand2IconMap.put(CardBrand.JCB.getCode(), R.drawable.card_brand_jcb);
				brand2IconMap.put(CardBrand.DinersClub.getCode(), R.drawable.card_brand_diners_club);
				brand2IconMap.put(CardBrand.Visa.getCode(), R.drawable.card_brand_visa);
				brand2IconMap.put(CardBrand.MasterCard.getCode(), R.drawable.card_brand_mastercard);
				_brand2IconMap = brand2IconMap;
			}

			int iconResId = 0;
			Integer icon;
			// A null brand, or one missing from the map, gives resource id 0, which leaves the
			// icon empty.
			if (brand == null || (icon = _brand2IconMap.get(brand)) == null) {
				iconResId = 0;
			}
			else {
				iconResId = icon;
			}
            mImgCardType.setImageResource(iconResId);

            mTvCardNumber.setText(creditCard.getLast4());

            // %02d pads to at least two digits: month 3 and year 27 show "03/27", while a
            // four-digit year 2027 shows "03/2027".
            mTvCardExpire.setText(String.format(Locale.getDefault(), "%02d/%02d", creditCard.getExpMonth(), creditCard.getExpYear()));

            mDeleteOnClickListener.setCreditCard(creditCard);
        }
    }

    /**
     * Static, so it holds only its card and no reference to the adapter.
     */
    private static class DeleteOnClickListener implements View.OnClickListener {

        private CreditCard mCreditCard;

        @Override
        public void onClick(View v) {
            // A row that has not been bound yet has no card, so the tap is ignored.
            if (mCreditCard == null) {
                return;
            }

            final FragmentActivity fragmentActivity = ActivityUtils.getFragmentActivity(v.getContext());
            // The card shown when the user tapped, even if the row is rebound while the dialog is
            // open.
            final CreditCard creditCard = mCreditCard;

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext()).setMessage(R.string.card_confirm_remove)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked again because the card may have been removed while the
							// dialog was open.
							if (!creditCard.isValid()) {
								return;
							}

							// The tag names this fragment in the activity's fragment manager.
							DeleteCreditCardDialogFragment.createAndShow(fragmentActivity, "DeletePaymentCustomerDialog", creditCard);
						}
					})
					.setNegativeButton(R.string.no, null);
			alertDialog.show();
        }

        public void setCreditCard(CreditCard creditCard) {
            this.mCreditCard = creditCard;
        }
    }

    /**
     * Opens the card editor in edit mode for the held card, from the tapped view's context, and
     * does nothing until a card is set.
     */
    private static class EditOnClickListener implements View.OnClickListener {

        private CreditCard mCreditCard;

        @Override
        public void onClick(View v) {
            if (mCreditCard == null) {
                return;
            }

            Context context = v.getContext();
            Intent intent = CreditCardEditorActivity.createEditIntent(context, mCreditCard);
            context.startActivity(intent);
        }

        public void setCreditCard(CreditCard creditCard) {
            this.mCreditCard = creditCard;
        }
    }
}
