/*
 * Sells a pack of double-time answers through in-app billing. onCreate wires the billing listeners
 * and starts a background download of the package list. The response handler saves that list to
 * buyPackage.json in QuizItalia.dirLavoro and posts "buyPackage" or "KO" through myHandler to the
 * main thread. examineJsonFileBuyPackage then picks the article to sell, sets up IabHelper and
 * queries its price, which becomes the button text. A click launches the purchase flow; on success
 * the answers are credited, the purchase is consumed and the activity finishes with RESULT_OK,
 * with articleBuing as the state each step reads.
 */
package com.evrinix.quizitalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.evrinix.Struct.ArticleBuy;
import com.evrinix.Struct.QuizItaliaUser;
import com.evrinix.utils.IabHelper;
import com.evrinix.utils.IabResult;
import com.evrinix.utils.Inventory;
import com.evrinix.utils.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BuyDoubleTimeActivity extends Activity implements IabHelper.OnConsumeFinishedListener {
	
	private Button buttonBuyDoubleTime;
	/**
	 * Created on the main thread in onCreate, so handleMessage runs there even when
	 * showMessageOnOutput is called from the download thread.
	 */
	private Handler myHandler;

	IabHelper mHelper;

	/**
	 * Key handed to IabHelper in onCreate when the billing helper is built.
	 */
	String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiAWAxLMjkkQo9WqaWyycNC9PD6cGvUHYXRb/OcYzRgtsLRv5tA5x905WMtE0ji4p/XSRsAWwUD4SSgvcS20qaQBG0mnvvgTfFikFvMa39FTW6aMdL/6SXONE2taiHDBusQNv54i580dIL0rM87Lo7DtkHmJyVY+IEGadIspwSR/4h2vq4HB1IqOx8cldjtnvceSFcH1m7MdzT5cidriy6cKzC/f/yEiuvLBZzDphZhHI8M5Hh89W8ZioMXqj+2fAFh5OE7IwqPnYlQdYVGCl6IhIvr+HAAuUitSpSethX8+hzplW7wSsTd1e5wNuyiSrvAkG3ipYjz9qJEgMmOl9CQIDAQAB"; 
    
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = null;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;
    
    /**
     * Article chosen by examineJsonFileBuyPackage; it stays null until the package file is parsed,
     * and the price query, the click handler and the purchase callback all read it.
     */
    private ArticleBuy articleBuing = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.dialog_layout_doubletime_buy);
        
        // create the In App Purchase Helper
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        
        mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				if (result.isFailure()) {
					Log.e("Lavoro", "error " + result.getMessage());
				} else {
					// Only the one code from getCodeList is queried; a null SkuDetails means the
					// store returned nothing for it, and the button keeps its layout text.
					if (inventory.getSkuDetails(articleBuing.getCodeStore()) != null) {
						String price = inventory.getSkuDetails(articleBuing.getCodeStore()).getPrice();
						articleBuing.setPrice(price);
						buttonBuyDoubleTime.setText(""+price);
					}
				}
			}
        };
        
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

			@Override
			public void onIabPurchaseFinished(IabResult result,
					Purchase purchase) {
				if (result.isFailure()) {
					Log.d("Lavoro", "Error purchasing: " + result);
				} else {

					if (articleBuing == null) {
						return ;
					} else {
						// A purchase counts only when its SKU matches the chosen article; any
						// other SKU leaves the activity open.
						if (purchase.getSku().equals(articleBuing.getCodeStore())) {
							// The credit call comes before consumeAsync and does not wait on the
							// consume result; onConsumeFinished only logs.
							if (articleBuing.getAnswerDoubleTime() > 0) {
								Log.d("Lavoro", "answerdoubletime buied " + articleBuing.getAnswerDoubleTime());
								QuizItaliaUser.buyAnswerDoubleTime(articleBuing.getAnswerDoubleTime());
								
								mHelper.consumeAsync(purchase, BuyDoubleTimeActivity.this);
							}
							
							// RESULT_OK and finish follow every matching purchase, also when the
							// article grants zero answers.
							setResult(RESULT_OK);
							finish();
						}
					}
				}
			}
        	
        };
        
        // Both branches compare the "risposta" string put in the bundle by showMessageOnOutput;
        // any other value does nothing.
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.getData().getString("risposta").equals("buyPackage")) {
                    examineJsonFileBuyPackage();
                }
                
                if (msg.getData().getString("risposta").equals("KO")) {
                    new AlertDialog.Builder(BuyDoubleTimeActivity.this)
                        .setTitle("Warning")
                        .setMessage("No Connection")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                         })
                         .show();
                }
            }
        }; 
        
        buttonBuyDoubleTime = (Button)findViewById(R.id.buttonBuyDoubleTime);
		buttonBuyDoubleTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 10001 comes back through onActivityResult, where mHelper gets the
				// first chance to handle it; the last argument is the developer payload sent with
				// the purchase.
				mHelper.launchPurchaseFlow(BuyDoubleTimeActivity.this, articleBuing.getCodeStore(),
						10001, mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
			}
		});
		
		// Fix orientation portrait (vertical)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Download il file con gli store e prezzi
        sendHttpBuyPackage();
	}
	
	/**
	 * Builds the one-item SKU list for queryInventoryAsync from articleBuing, so it can only run
	 * after the package file has been parsed.
	 */
	protected ArrayList<String> getCodeList() {
        // List of product IDs to use.
        ArrayList<String> articleCodeStore = new ArrayList<String>();
        articleCodeStore.add(articleBuing.getCodeStore());
        
        return articleCodeStore;
    }
	
	/**
	 * Disposes the billing helper and nulls it, so onActivityResult skips billing after
	 * destruction.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
       	 	mHelper.dispose();
        }
        mHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Lavoro", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (mHelper != null)
        {
           // IabHelper returns true when the result belongs to its purchase flow; any other result
           // goes to the default Activity handling.
           if (!mHelper.handleActivityResult(requestCode, resultCode, data))
           {
               super.onActivityResult(requestCode, resultCode, data);
           }
           else
           {
               Log.d("Lavoro", "onActivityResult handled by IABUtil.");
           }
        }
    }
    
    /**
     * Runs on the download thread: streams the HTTP body in 4 KB chunks into buyPackage.json, then
     * reports "buyPackage" on success or "KO" on a write error. When the file cannot be opened or
     * the entity throws IllegalStateException, the returned string stays empty and no message is
     * posted.
     */
    private final ResponseHandler<String> myResponseHandlerBuyPackage = new ResponseHandler<String>() {

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			
			InputStream input = null;
			FileOutputStream output = null;
			String risposta = "";
			
			try {
				
				byte[] buffer = new byte[4096];
				int byteLetti;
				
				try {
		            input = response.getEntity().getContent();
		            
		            File newXml = new File(QuizItalia.dirLavoro, "buyPackage.json");
		            try {
		           	 output = new FileOutputStream(newXml);
		           	
		           	 	try {
		           	 		while ((byteLetti = input.read(buffer)) != -1) {
		           	 			output.write(buffer, 0, byteLetti);
		           	 		}
		           	 		// Posted only after the whole body is written, so the main thread
		           	 		// reads a complete file.
		           	 		risposta = "buyPackage";
		           	 		showMessageOnOutput(risposta);
		           	 	} catch (IOException e) {
		           		 risposta = "KO";
		           		 showMessageOnOutput(risposta);
		           	 	} finally {
		           	 		try {
		           	 			output.close();
		           	 		} catch(IOException e) {}
		           	 	}
		            } catch (FileNotFoundException e) {
		           } finally {
		           	 try {
		                    if (output != null)
		                   	 output.close();
		                } catch (IOException ex) {}
		            }
		            
		        } catch (IllegalStateException e) {
		        } finally {
		        	try {
		                if (input != null)
		               	 input.close();
		            } catch (IOException ex) {}
			      }
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
			
			return risposta;
		}
		
	};
	
	public void sendHttpBuyPackage() {
        // Network I/O runs on a new thread because Android forbids it on the main thread; results
        // return to the UI through showMessageOnOutput.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                HttpClient httpClient = null;
                HttpGet request = null;
                String url = "";
                String valoriUrl = "";
                
                try {
                    httpClient = new DefaultHttpClient();
                    request = new HttpGet();
                    url = QuizItalia.TARGET_URL + "webservice-package.php";
                    
                    // Keeps exactly one "?" between script and query, so the URL ends with
                    // "webservice-package.php?action=get_data".
                    if (!url.endsWith("?"))
                        url += "?";
                    
                 // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("action", "get_data"));
                    
                    valoriUrl = URLEncodedUtils.format(nameValuePairs, "utf-8");
                    
                    url += valoriUrl;
                    URI uri = new URI(url);
                    request.setURI(uri);
                    
                    httpClient.execute(request, myResponseHandlerBuyPackage);
                } catch (Exception e) {
                	showMessageOnOutput("KO");
                }
            }
        });
        
        t.start();
    }
    
    
    /**
     * Runs on the main thread through myHandler. Reads the saved JSON as UTF-8 and scans every
     * entry of the "package" array, keeping as articleBuing the last one with no lives, no
     * full-app unlock and exactly 100 double-time answers; only then starts billing setup. Returns
     * true once setup is requested, false on any read or parse error.
     */
    private Boolean examineJsonFileBuyPackage(){
        try {  
            JSONObject articleBuyJson = null;

            {
                File jsonFile = new File(QuizItalia.dirLavoro, "buyPackage.json");
                StringBuilder jsontext = new StringBuilder();

                FileInputStream fIn = new FileInputStream(jsonFile);
                char[] buffer = new char[8192];
                Reader in = new InputStreamReader(fIn, "UTF-8");
                int count;
                while ((count = in.read(buffer)) != -1) {
                	jsontext.append(buffer, 0, count);
                }

                fIn.close();
                in.close();
                articleBuyJson = new JSONObject(jsontext.toString());
                
                JSONArray packageArray = articleBuyJson.getJSONArray("package");
                
                // Salviamo l'articolo relativo al DoubleTime
                for (int i=0; i<packageArray.length(); i++) {
                	
                	ArticleBuy articleBuy = new ArticleBuy();
                	
                	articleBuy.setId(packageArray.getJSONObject(i).getInt("id")); 
                	articleBuy.setLifes(packageArray.getJSONObject(i).getInt("lifes"));
                	articleBuy.setAnswerDoubleTime(packageArray.getJSONObject(i).getInt("answer_doubletime"));
                	// complete_app is an int flag; only the value 1 calls setAppComplete, any
                	// other value leaves it uncalled.
                	if (packageArray.getJSONObject(i).getInt("complete_app")==1) {
                		articleBuy.setAppComplete(true);
                	}
                	articleBuy.setCodeStore(packageArray.getJSONObject(i).getString("code_store"));
                	
                	// Example: an entry with lifes 0, complete_app 0 and answer_doubletime 100 is
                	// chosen; one with answer_doubletime 50 or lifes 5 is skipped.
                	if (articleBuy.getLifes() == 0 && !articleBuy.getAppComplete() && articleBuy.getAnswerDoubleTime() == 100) {
                		articleBuing = articleBuy;
                	}
                }
                
                // Mi connetto alla Billing App
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    // On successful setup the chosen article's price is queried, and
                    // mQueryFinishedListener writes it on the button.
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Log.d("Lavoro", "Problem setting up In-app Billing: " + result);
                        }
                        else {
                        	mHelper.queryInventoryAsync(true, getCodeList(), mQueryFinishedListener);
                            Log.d("Lavoro", "OK setting up In-app Billing: " + result);
                        }
                    }
                });
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
		try {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }
    
    /**
     * Can be called from the download thread: the message is queued to myHandler and handled on
     * the main thread.
     */
    private void showMessageOnOutput(String risposta) {
        Message msgToSend = myHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("risposta", risposta);
        msgToSend.setData(b);
        myHandler.sendMessage(msgToSend);
	}
    
	/**
	 * Only logs; the answers were already credited in the purchase listener.
	 */
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d("Lavoro", "purchase consumed" + purchase.getOrderId());
	}
}
