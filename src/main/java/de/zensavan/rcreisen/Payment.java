/*
 * Lets the user choose a payment method and returns that choice to the caller. onCreate reads the
 * launching intent's extras for the methods to show, builds one button per card name and restores
 * an earlier choice. The Next button validates the fields of the checked method and finishes with
 * the result. selCC holds the chosen card button and is shared by the card buttons, preselect,
 * which tints it, and the Next handler. Numeric payment codes link the restore and the save: 1
 * wire, 2 tour operator, 3 debit, 4 card.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Payment extends Activity {

  private static int	SELECTION_COLOR	= 0xFF44EE23;

  protected Button selCC;
  private Button[] btCC;
  private RadioButton rbTourOp;
  private RadioButton rbWire;
  private RadioButton rbCC;
  private RadioButton rbDebit;
  private TableLayout tbCC;
  private TableLayout tbDebit;
  private LinearLayout layoutCC;
  private TextView txtAccNo;
  private TextView txtExpires;
  private TextView txtDDAccNo;
  private TextView txtBankCode;
  private TextView txtBankName;
  private Button btNext;
  /**
   * Wraps preselect so that a card button click can post it to the UI thread's queue.
   */
  private Runnable preselect;
  private Bundle bundle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.payment);

    layoutCC = (LinearLayout) findViewById(R.id.layoutCC);
    rbTourOp = (RadioButton) findViewById(R.id.rbTourOp);
    rbWire = (RadioButton) findViewById(R.id.rbWire);
    rbCC = (RadioButton) findViewById(R.id.rbCC);
    rbDebit = (RadioButton) findViewById(R.id.rbDebit);
    tbDebit = (TableLayout) findViewById(R.id.tbDebit);
    tbCC = (TableLayout) findViewById(R.id.tbCC);
    btNext = (Button) findViewById(R.id.btNext);
    txtAccNo = (TextView) findViewById(R.id.txtAccNo);
    txtExpires = (TextView) findViewById(R.id.txtExpires);
    txtDDAccNo = (TextView) findViewById(R.id.txtDDAccNo);
    txtBankCode = (TextView) findViewById(R.id.txtBankCode);
    txtBankName = (TextView) findViewById(R.id.txtBankName);

		rbDebit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The bank-detail table is visible only while debit is the checked option.
				if (isChecked) {
          tbDebit.setVisibility(View.VISIBLE);
        } else {
          tbDebit.setVisibility(View.GONE);
        }
			}
		});

		rbCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
          tbCC.setVisibility(View.VISIBLE);
        } else {
          tbCC.setVisibility(View.GONE);
        }
			}
		});

    preselect = new Runnable() {
      @Override
      public void run() {
        preselect();
      }
    };

    // The flags CC, DI, LS and UW decide which options are made visible, and each one shown is
    // also checked, in the order wire, card, debit, tour operator.
    bundle = getIntent().getExtras();
    Boolean cc = bundle.getBoolean("CC");
    Boolean di = bundle.getBoolean("DI");
    Boolean ls = bundle.getBoolean("LS");
    Boolean uw = bundle.getBoolean("UW");
    String cards[] = bundle.getStringArray("cards");

    if (uw) {
      rbWire.setVisibility(View.VISIBLE);
      rbWire.setChecked(true);
    }

    if (cc) {
      rbCC.setVisibility(View.VISIBLE);
      rbCC.setChecked(true);
      // btCC is created only when CC is set; it holds the card buttons in the order of the cards
      // array.
      btCC = new Button[cards.length];
      int i = 0;
      for (String card : cards) {
        Button bt = new Button(this);
        bt.setText(card);
        bt.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
           selCC = (Button) v;
           // Posting runs the tinting after this click has been handled; the number and expiry
           // fields are enabled only once a card is picked.
           v.post(preselect);
           txtAccNo.setEnabled(true);
           txtExpires.setEnabled(true);
          }
        });
        btCC[i++] = bt;
        layoutCC.addView(bt);
      }
    }
    if (ls) {
      rbDebit.setVisibility(View.VISIBLE);
      rbDebit.setChecked(true);
    }
    if (di) {
      rbTourOp.setVisibility(View.VISIBLE);
      rbTourOp.setChecked(true);
    }
    // An earlier choice uses the same codes the Next button writes; 0, the default, means none and
    // leaves the checks made above.
    int sel = bundle.getInt("payment",0);
    if (sel > 0) {
      switch (sel) {
        case 1: {
          rbWire.setChecked(true);
          break;
        }
        case 2: {
          rbTourOp.setChecked(true);
          break;
        }
        case 3: {
          String accNo = bundle.getString("AccNo");
          if (accNo.length() > 0) {
            txtDDAccNo.setText(accNo);
          }
          String bankCode = bundle.getString("bankCode");
          if (bankCode.length() > 0) {
            txtBankCode.setText(bankCode);
          }
          String bankName = bundle.getString("bankName");
          if (bankName.length() > 0) {
            txtBankName.setText(bankName);
          }
          rbDebit.setChecked(true);
          break;
        }
        case 4: {
          String c = bundle.getString("cc");
          if (c.length() > 0) {
            for (Button bt : btCC) {
              // The stored card name is matched ignoring case; preselect is called directly here
              // because no click is in progress.
              if (bt.getText().toString().equalsIgnoreCase(c)) {
                selCC=bt;
                preselect();
                txtAccNo.setEnabled(true);
                txtExpires.setEnabled(true);
                break;
              }
            }
          }
          String accNo = bundle.getString("AccNo");
          if (accNo.length() > 0) {
            txtAccNo.setText(accNo);
          }
          String expires = bundle.getString("expires");
          if (expires.length() > 0) {
            txtExpires.setText(expires);
          }
          rbCC.setChecked(true);
          break;
        }
      }
    }

		btNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        Boolean OK = true;
        // The launching intent is reused as the result, so the extras the caller passed go back
        // along with the new ones.
        Intent resultIntent = getIntent();
        // Only the first checked option, in this order, is stored and validated.
        if (rbWire.isChecked()) {
          resultIntent.putExtra("payment", 1);
        } else if (rbTourOp.isChecked()) {
            resultIntent.putExtra("payment", 2);
        } else if (rbDebit.isChecked()) {
          resultIntent.putExtra("payment", 3);
          String accNo = txtDDAccNo.getText().toString();
          String bankCode = txtBankCode.getText().toString();
          String bankName = txtBankName.getText().toString();
          // Each field is checked on its own, so every empty field shows its error at once, not
          // just the first.
          if (accNo.length() == 0) {
            txtDDAccNo.setError(getString(R.string.fillthefield));
            OK=false;
          } else {
            resultIntent.putExtra("AccNo", accNo);
          }
          if (bankCode.length() == 0) {
            txtBankCode.setError(getString(R.string.fillthefield));
            OK=false;
          }
          // bankCode is stored even when empty, but the false OK flag still keeps the result from
          // being sent.
          resultIntent.putExtra("bankCode", bankCode);
          if (bankName.length() == 0) {
            txtBankName.setError(getString(R.string.fillthefield));
            OK=false;
          } else {
            resultIntent.putExtra("bankName", bankName);
          }
        } else if (rbCC.isChecked()) {
          resultIntent.putExtra("payment", 4);
          if (selCC == null) {
			      Toast.makeText(getApplicationContext(), R.string.selectcc, Toast.LENGTH_SHORT).show();
            OK=false;
          } else {
            String cc = selCC.getText().toString();
            resultIntent.putExtra("cc", cc);
          }
          String accNo = txtAccNo.getText().toString();
          String expires = txtExpires.getText().toString();
          if (accNo.length() == 0) {
            txtAccNo.setError(getString(R.string.fillthefield));
            OK=false;
          } else {
            resultIntent.putExtra("AccNo", accNo);
          }
          if (expires.length() == 0) {
            txtExpires.setError(getString(R.string.fillthefield));
            OK=false;
          } else 
          if (!expires.matches("\\d{4}.*")) {
           txtExpires.setError(getString(R.string.errexpirationdate));
           OK=false;
          } else 
          if (!checkExpiration(expires)) {
            txtExpires.setError((getString(R.string.errexpired)));
            OK=false;
          } else {
            resultIntent.putExtra("expires", expires);
          }
        }
        // When a check fails the activity stays open with the errors shown.
        if (OK) {
          setResult(RESULT_OK, resultIntent);
          finish();
        }
				// Resets the green that the touch listener set when the press began.
				btNext.setTextColor(Color.rgb(230, 230, 255));
			}
		});
		btNext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				btNext.setTextColor(Color.GREEN);
				return false;
			};
		});
	}

  // Expects "MMYY"; the year is offset by 100 because java.util.Date counts years from 1900
  private Boolean checkExpiration(String sdate) {
    // The month is 1-based here and becomes Date's 0-based month below; "1330" gives month 13 and
    // returns false. A card counts as valid only while now is before the first day of its given
    // month.
    int month = Integer.parseInt(sdate.substring(0, 2));
    int year = Integer.parseInt(sdate.substring(2, 4)) + 100;
    if (month > 12 || month < 1) {
     return false;
    }
    Date expirationDate = new Date(year, month - 1, 1);
    Date now = new Date();
    return now.getTime() < expirationDate.getTime();
  }

  private void preselect() {
    // Only the button that is selCC gets SELECTION_COLOR; the rest are multiplied by white, which
    // leaves their colours as they were.
    for (Button bt : btCC) {
      if (bt == selCC) {
        bt.getBackground().setColorFilter(SELECTION_COLOR, PorterDuff.Mode.MULTIPLY);
      }
      else {
        bt.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
      }
      bt.postInvalidate();
    }
  }

}
