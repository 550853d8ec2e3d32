/*
 * Shows a list of receivables (Piutang) read from the local database, filtered either to all
 * customers or to one selected customer, and narrowed further by search text, with a total shown
 * above the list. The selected customer (mCustomer and mCustomerUxid) and searchText are shared
 * state that decide which query piutangLoad, piutangLoadOlder and piutangSearch run. Tapping a row
 * opens one of four popups, chosen by whether the row has a reference and an open balance, and
 * every choice is routed through piutangOption to payment forms, a sale view or a cascading
 * delete. The floating button offers paying everything, exporting a PDF and emailing it for the
 * selected customer. onCreate must run before onCreateView, because appSettings is built there.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.PiutangAdapter;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.CustomerSelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.PiutangBayarAllForm;
import com.norritec.app.portable.kasirtoko.main.controller.PiutangBayarDataPage;
import com.norritec.app.portable.kasirtoko.main.controller.PiutangBayarForm;
import com.norritec.app.portable.kasirtoko.main.controller.PiutangForm;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.PiutangBayar;
import com.norritec.app.portable.kasirtoko.pdf.PdfPiutang;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.io.File;
import java.util.LinkedList;

public class FragmentPiutang extends Fragment {
	/**
	 * Set to the hosting activity in onCreate and again in onCreateView; every data source, dialog
	 * and popup is built with it.
	 */
	Context mContext;
	/**
	 * Uxid of the selected customer; an empty value makes the load, paging and search queries
	 * cover all customers.
	 */
	String mCustomerUxid		=	"";
	/**
	 * Label for the customer button; on cancel it is reset to the prompt text "PILIH CUSTOMER".
	 */
	String mCustomerRealname	=	"";
	/**
	 * Filled from a database total in piutangLoad, but in piutangSearch it is the sum of the saldo
	 * of the rows found.
	 */
	double totalPiutang			=	0;
	/**
	 * Trimmed search text; while it is non-empty, scrolling down does not page in older rows.
	 */
	String searchText			=	"";
	/**
	 * Null means no customer is selected; the floating menu, PDF export and email do nothing in
	 * that case.
	 */
	Customer mCustomer			=	null;
	/**
	 * Starts as a default instance and is replaced only when settings hold a stored login; its
	 * delete right decides whether rows offer "Hapus Piutang".
	 */
	LoginDetail loginDetail 	=	new LoginDetail();
	AppSettings appSettings;
	ProgressView progressView;
	TextView txtTotalJumlah;
	Button buttonCustomer;
	FloatingActionButton fab_menu;
	PiutangAdapter piutangAdapter;

	public FragmentPiutang() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext	=	getActivity();
		appSettings	=	new AppSettings(mContext);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_fragment_piutang, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so items other than menu_add are consumed without any
		// action.
		if(item.getItemId() == R.id.menu_add)	piutangAdd();
		return true;
	}

	/**
	 * With a customer selected, the form opens for that customer straight away; otherwise a
	 * customer is picked first, and after the form finishes that customer becomes the selection,
	 * so the list switches to their receivables.
	 */
	private void piutangAdd(){
		if(mCustomer != null) {
			new PiutangForm(mContext).open(mCustomer,
					new PiutangForm.OnPiutang() {
						@Override
						public void onFinish(Customer customer) {
							// This branch updates the uxid and label but leaves mCustomer as it
							// was; the list reloads for the returned customer.
							mCustomerUxid = customer.getUxid();
							mCustomerRealname = customer.getRealname();
							buttonCustomer.setText(mCustomerRealname);
							piutangLoad();
						}
					});
		} else {
			new CustomerSelectModal(mContext)
					.open(new CustomerSelectModal.OnSelect() {
						@Override
						public void onClick(Customer customer) {
							new PiutangForm(mContext).open(customer,
									new PiutangForm.OnPiutang() {
										@Override
										public void onFinish(Customer cstmr) {
											// The button is shown at once, but piutangLoad below
											// sets its visibility again from the new total.
											fab_menu.setVisibility(View.VISIBLE);
											mCustomer = cstmr;
											mCustomerUxid = cstmr.getUxid();
											mCustomerRealname = cstmr.getRealname();
											buttonCustomer.setText(mCustomerRealname);
											piutangLoad();
										}
									});
						}

						@Override
						public void onCancel() {
							// Do nothing
						}
					});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext	=	getActivity();
		// The "false" default marks that no login is stored, and loginDetail then keeps its
		// default instance.
		String jsonLoginDetail	=	appSettings.getString("login_detail", "false");
		if(!jsonLoginDetail.equals("false")) {
			loginDetail	=	new LoginDetail(jsonLoginDetail);
		}
		((PosActivity) getActivity()).setActionBarTitle("Data Piutang");
		View v = inflater.inflate(R.layout.f_fragment_piutang, container, false);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		progressView		=	(ProgressView) v.findViewById(R.id.progressView);
		txtTotalJumlah		=	(TextView) v.findViewById(R.id.txtTotalJumlah);
		final EditText edtSearch = (EditText) v.findViewById(R.id.edtSearch);
		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The trimmed text is stored here so that afterTextChanged can use it; text made
				// only of spaces counts as empty and brings back the normal load.
				searchText	=	s.toString().trim();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit queries the database again, either as a search or as a full first-page
				// load.
				if(!TextUtils.isEmpty(searchText)){
					piutangSearch();
				} else	piutangLoad();
			}
		});

		// Popup for the floating button; its items carry the values "pay", "pdf" and "email",
		// which the listener matches.
		final MyPopup myPopupOption = new MyPopup(mContext);
		myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup source, int pos, int actionId) {
				MyPopupItem myPopupItem = source.getMyPopupItem(pos);
				String value = myPopupItem.getValue();

				if(value.equals("pay")){
					new PiutangBayarAllForm(mContext)
							.open(mCustomer, new PiutangBayarAllForm.OnBayar() {
								@Override
								public void onFinish(LinkedList<Piutang> listPiutang) {
									piutangLoad();
									for(int i=0; i<listPiutang.size(); i++){
										Piutang pt = listPiutang.get(i);
										new PiutangBayarDataPage(mContext)
												.open(pt, new PiutangBayarDataPage.OnView() {
													@Override
													public void onClose() {
														piutangLoad();
													}
												});
									}
								}
							});
				}
				if(value.equals("pdf")){
					exportPdf();
				}
				if(value.equals("email")){
					emailPdf();
				}
			}
		});

		fab_menu			=	(FloatingActionButton) v.findViewById(R.id.fab_menu);
		fab_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The popup is cleared each time so that items do not pile up over repeated taps;
				// with no customer selected, nothing is shown.
				myPopupOption.clear();
				if(mCustomer != null) {
					MyPopupItem mpiPay = new MyPopupItem(1, "pay", "Bayar Piutang");
					myPopupOption.addMyPopupItem(mpiPay);

					MyPopupItem mpiPdf = new MyPopupItem(1, "pdf", "Export PDF");
					myPopupOption.addMyPopupItem(mpiPdf);

					MyPopupItem mpiEmail = new MyPopupItem(1, "email", "Kirim Email");
					myPopupOption.addMyPopupItem(mpiEmail);

					myPopupOption.show(view);
				}
			}
		});
		buttonCustomer		=	(Button) v.findViewById(R.id.buttonCustomer);
		buttonCustomer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new CustomerSelectModal(mContext)
						.open(new CustomerSelectModal.OnSelect() {
							@Override
							public void onClick(Customer customer) {
								// Clearing the search before the reload makes piutangLoad show the
								// plain list for the new customer rather than search results.
								searchText	=	"";
								edtSearch.setText(searchText);
								mCustomer	=	customer;
								buttonCustomer.setText(customer.getRealname());
								mCustomerUxid		=	customer.getUxid();
								mCustomerRealname	=	customer.getRealname();
								piutangLoad();
							}

							@Override
							public void onCancel() {
								searchText	=	"";
								edtSearch.setText(searchText);
								// Cancelling removes the selection, so the reload covers all
								// customers and piutangLoad hides the floating button.
								mCustomer			=	null;
								mCustomerUxid		=	"";
								mCustomerRealname	=	"PILIH CUSTOMER";
								buttonCustomer.setText(mCustomerRealname);
								piutangLoad();
							}
						});
			}
		});
		ListView listView	=	(ListView) v.findViewById(R.id.listView);
		listView.setListViewScrollListener(new ListViewListener() {
			@Override
			public void onUpScrolling() {

			}

			@Override
			public void onDownScrolling() {
				// Paging is limited to the non-search list; search results come only from offset
				// 0.
				if(TextUtils.isEmpty(searchText))
					piutangLoadOlder();
			}
		});
		// Starts empty and is filled by the piutangLoad call at the end of this method.
		piutangAdapter		=	new PiutangAdapter(mContext, R.layout.a_piutang_adapter,
				new LinkedList<Piutang>());
		listView.setAdapter(piutangAdapter);

		// There are four popups, one for each shape of menu; all of them look up the row through
		// actionId and pass the chosen value to piutangOption.
		final MyPopup myPopupOption1 = new MyPopup(mContext);
		myPopupOption1.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup source, int pos, int actionId) {
				MyPopupItem myPopupItem = source.getMyPopupItem(pos);
				String value = myPopupItem.getValue();
				// actionId is used as the adapter index, which is why each row item below is built
				// with the row position as its first argument.
				Piutang piutang = piutangAdapter.getItem(actionId);
				piutangOption(piutang, value);
			}
		});
		final MyPopup myPopupOption2 = new MyPopup(mContext);
		myPopupOption2.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup source, int pos, int actionId) {
				MyPopupItem myPopupItem = source.getMyPopupItem(pos);
				String value = myPopupItem.getValue();
				Piutang piutang = piutangAdapter.getItem(actionId);
				piutangOption(piutang, value);
			}
		});
		final MyPopup myPopupOption3 = new MyPopup(mContext);
		myPopupOption3.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup source, int pos, int actionId) {
				MyPopupItem myPopupItem = source.getMyPopupItem(pos);
				String value = myPopupItem.getValue();
				Piutang piutang = piutangAdapter.getItem(actionId);
				piutangOption(piutang, value);
			}
		});
		final MyPopup myPopupOption4 = new MyPopup(mContext);
		myPopupOption4.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
			@Override
			public void onItemClick(MyPopup source, int pos, int actionId) {
				MyPopupItem myPopupItem = source.getMyPopupItem(pos);
				String value = myPopupItem.getValue();
				Piutang piutang = piutangAdapter.getItem(actionId);
				piutangOption(piutang, value);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									final int position, long l) {
				final Piutang piutang	=	piutangAdapter.getItem(position);
				// The menu depends on two tests. A reference gives "Lihat Transaksi" and a
				// positive saldo gives "Bayar Piutang", so a referenced row with a balance gets
				// pay, payment data and view, while an unreferenced, settled row gets only payment
				// data. Delete is added whenever the rights allow it.
				if(!TextUtils.isEmpty(piutang.getReferenceUxid())){
					if(piutang.getSaldo() > 0){
						myPopupOption1.clear();

						MyPopupItem mpiBayar		=	new MyPopupItem(position, "bayar",
								"Bayar Piutang");
						myPopupOption1.addMyPopupItem(mpiBayar);

						MyPopupItem mpiBayarData	=	new MyPopupItem(position, "bayar_data",
								"Data Pembayaran");
						myPopupOption1.addMyPopupItem(mpiBayarData);

						MyPopupItem mpiTransaction	=	new MyPopupItem(position,
								"transaction_view", "Lihat Transaksi");
						myPopupOption1.addMyPopupItem(mpiTransaction);

						// The delete item appears only when the login's delete right equals "1".
						if(loginDetail.getRightsDelete().equals("1")) {
							MyPopupItem mpiDelete = new MyPopupItem(position, "delete",
									"Hapus Piutang");
							myPopupOption1.addMyPopupItem(mpiDelete);
						}

						myPopupOption1.show(view);
					} else {
						myPopupOption2.clear();

						MyPopupItem mpiBayarData	=	new MyPopupItem(position, "bayar_data",
								"Data Pembayaran");
						myPopupOption2.addMyPopupItem(mpiBayarData);

						MyPopupItem mpiTransaction	=	new MyPopupItem(position,
								"transaction_view", "Lihat Transaksi");
						myPopupOption2.addMyPopupItem(mpiTransaction);

						if(loginDetail.getRightsDelete().equals("1")) {
							MyPopupItem mpiDelete = new MyPopupItem(position, "delete",
									"Hapus Piutang");
							myPopupOption2.addMyPopupItem(mpiDelete);
						}
						myPopupOption2.show(view);
					}
				} else {
					if(piutang.getSaldo() > 0){
						myPopupOption3.clear();

						MyPopupItem mpiBayar		=	new MyPopupItem(position, "bayar",
								"Bayar Piutang");
						myPopupOption3.addMyPopupItem(mpiBayar);

						MyPopupItem mpiBayarData	=	new MyPopupItem(position, "bayar_data",
								"Data Pembayaran");
						myPopupOption3.addMyPopupItem(mpiBayarData);

						if(loginDetail.getRightsDelete().equals("1")) {
							MyPopupItem mpiDelete = new MyPopupItem(position, "delete",
									"Hapus Piutang");
							myPopupOption3.addMyPopupItem(mpiDelete);
						}
						myPopupOption3.show(view);
					} else {
						myPopupOption4.clear();

						MyPopupItem mpiBayarData	=	new MyPopupItem(position, "bayar_data",
								"Data Pembayaran");
						myPopupOption4.addMyPopupItem(mpiBayarData);

						if(loginDetail.getRightsDelete().equals("1")) {
							MyPopupItem mpiDelete = new MyPopupItem(position, "delete",
									"Hapus Piutang");
							myPopupOption4.addMyPopupItem(mpiDelete);
						}
						myPopupOption4.show(view);
					}
				}
			}
		});
		// First fill of the list, for whatever customer and search state the fields hold.
		piutangLoad();
		return v;
	}

	/**
	 * Clears the adapter and loads page zero, for all customers or for the selected one, taking
	 * the total from the database rather than from the loaded rows.
	 */
	private void piutangLoad(){
		piutangAdapter.clear();
		PiutangDataSource	piutangDataSource	=	new PiutangDataSource(mContext);
		piutangDataSource.open();
		LinkedList<Piutang> listPiutang		=	new LinkedList<Piutang>();
		if(TextUtils.isEmpty(mCustomerUxid)){
			listPiutang				=	piutangDataSource.listPart(0);
			totalPiutang			=	piutangDataSource.totalPiutang();
		} else{
			listPiutang				=	piutangDataSource.listPartByCustomerUxid(
					mCustomerUxid, 0);
			totalPiutang			=	piutangDataSource.
					totalPiutangCustomerUxid(mCustomerUxid);
		}
		// The data source is closed before the adapter and views are touched; nothing below reads
		// from it.
		piutangDataSource.close();
		for(int i=0; i<listPiutang.size(); i++){
			Piutang piutang	=	listPiutang.get(i);
			// After the clear, this only matters if the query returns the same uxid more than
			// once; the later copy then updates the earlier row instead of adding a duplicate.
			if(piutangAdapter.exists(piutang.getUxid())){
				piutangAdapter.update(piutang);
			} else	piutangAdapter.add(piutang);
		}
		// The total is formatted with StringFunc.toStrUSD.
		txtTotalJumlah.setText(StringFunc.toStrUSD(totalPiutang));
		// The floating menu is shown only with a customer selected and a positive total; for
		// example, a total of 0 for the selected customer hides it.
		if(mCustomer != null) {
			if (totalPiutang > 0) fab_menu.setVisibility(View.VISIBLE);
			else fab_menu.setVisibility(View.GONE);
		} else {
			fab_menu.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the current row count as the offset, so with 20 rows shown the next query starts at 20.
	 * Rows whose uxid is already listed are updated in place rather than appended. The total label
	 * is left unchanged.
	 */
	private void piutangLoadOlder(){
		int offset			=	piutangAdapter.getCount();
		PiutangDataSource	piutangDataSource	=	new PiutangDataSource(mContext);
		piutangDataSource.open();
		LinkedList<Piutang> listPiutang		=	new LinkedList<Piutang>();
		if(TextUtils.isEmpty(mCustomerUxid)) {
			listPiutang = piutangDataSource.listPart(offset);
		} else {
			listPiutang				=	piutangDataSource.listPartByCustomerUxid(
					mCustomerUxid, offset);
		}
		piutangDataSource.close();
		for(int i=0; i<listPiutang.size(); i++){
			Piutang piutang	=	listPiutang.get(i);
			if(piutangAdapter.exists(piutang.getUxid())){
				piutangAdapter.update(piutang);
			} else	piutangAdapter.add(piutang);
		}
	}

	/**
	 * Replaces the list with the first page of matches and sums their saldo into the total; for
	 * example, matches with saldo 100 and 50 show 150, whatever the database total is.
	 */
	private void piutangSearch(){
		piutangAdapter.clear();
		PiutangDataSource	piutangDataSource	=	new PiutangDataSource(mContext);
		piutangDataSource.open();
		LinkedList<Piutang> listPiutang		=	new LinkedList<Piutang>();
		if(TextUtils.isEmpty(mCustomerUxid)){
			listPiutang				=	piutangDataSource.searchPart(searchText, 0);
		} else{
			listPiutang				=	piutangDataSource.searchPartByCustomerUxid(
					mCustomerUxid, searchText, 0);
		}
		piutangDataSource.close();
		totalPiutang			=	0;
		for(int i=0; i<listPiutang.size(); i++){
			Piutang piutang	=	listPiutang.get(i);
			if(piutangAdapter.exists(piutang.getUxid())){
				piutangAdapter.update(piutang);
			} else	piutangAdapter.add(piutang);
			totalPiutang		+=	piutang.getSaldo();
		}
		txtTotalJumlah.setText(StringFunc.toStrUSD(totalPiutang));

		// The floating menu stays hidden while a search is active.
		fab_menu.setVisibility(View.GONE);
	}

	/**
	 * Dispatches on the action value of the chosen popup item; each branch tests its own string,
	 * and an unmatched value does nothing.
	 */
	private void piutangOption(final Piutang piutang, String action){
		if(action.equals("bayar")){
			// After a payment, the payment data page opens for the receivable returned by the
			// form, and the list reloads only when that page closes.
			new PiutangBayarForm(mContext)
					.open(piutang, new PiutangBayarForm.OnBayar() {
						@Override
						public void onFinish(Piutang fPiutang) {
							new PiutangBayarDataPage(mContext)
									.open(fPiutang, new PiutangBayarDataPage.OnView() {
										@Override
										public void onClose() {
											piutangLoad();
										}
									});
						}
					});
		}
		if(action.equals("bayar_data")){
			new PiutangBayarDataPage(mContext)
					.open(piutang, new PiutangBayarDataPage.OnView() {
						@Override
						public void onClose() {
							piutangLoad();
						}
					});
		}
		if(action.equals("transaction_view")){
			FragmentTransaction fTransaction	=	getFragmentManager().beginTransaction();
			// Only receivables of type "SELL" open a transaction view, by replacing the content
			// container; other types build a transaction and never commit it.
			if(piutang.getType().equals("SELL")){
				FragmentTransactionSell fRegionSell =
						new FragmentTransactionSell().open(piutang.getReferenceUxid());
				fTransaction.replace(R.id.content, fRegionSell).commit();
			}
		}
		if(action.equals("delete")){
			new Confirm(mContext)
					.open("Yakin ingin hapus piutang ?", new Confirm.OnConfirm() {
						@Override
						public void onYes() {
							PiutangDataSource piutangDataSource	=	
									new PiutangDataSource(mContext);
							piutangDataSource.open();
							piutangDataSource.deleteByUxid(piutang.getUxid());
							piutangDataSource.close();

							PiutangBayarDataSource piutangBayarDataSource =
									new PiutangBayarDataSource(mContext);
							piutangBayarDataSource.open();
							// Payments are listed before they are deleted, because their uxids are
							// needed afterwards to remove the cashflow rows that point to them.
							LinkedList<PiutangBayar> listPiutangBayar = 
									piutangBayarDataSource.listAll(piutang.getUxid());
							piutangBayarDataSource.deleteByPiutangUxid(piutang.getUxid());
							piutangBayarDataSource.close();
							CashflowDataSource cashflowDataSource	=	
									new CashflowDataSource(mContext);
							cashflowDataSource.open();
							cashflowDataSource.deleteByReferenceUxid(piutang.getUxid());
							for(int i= 0; i<listPiutangBayar.size(); i++){
								cashflowDataSource.
										deleteByReferenceUxid(
												listPiutangBayar.get(i).getUxid());
							}
							cashflowDataSource.close();

							// The list reloads from offset 0, so the deleted row and the new total
							// show at once.
							piutangLoad();
						}

						@Override
						public void onNo() {

						}
					});
		}
	}

	/**
	 * Writes the customer's bill PDF to a fixed file name built from the customer uxid, so each
	 * export overwrites the last one, then tries to open it in a viewer.
	 */
	private void exportPdf(){
		if(mCustomer != null){
			String fileName		=	"TAGIHAN_"+mCustomer.getUxid()+".pdf";
			AppDir appDir		=	new AppDir("KasirToko");
			// mkdir creates one level only, so the root folder has to exist before the pdf folder
			// is created inside it.
			if(!appDir.rootDir().exists()) appDir.rootDir().mkdir();
			if(!appDir.dir("pdf").exists())	appDir.dir("pdf").mkdir();
			File filePdf	=	new File(appDir.dir("pdf"), fileName);
			// The toast and the viewer are reached only when exportSave reports success.
			if(new PdfPiutang(mContext)
					.exportSave(mCustomer, filePdf.getAbsolutePath())){
				Toast.makeText(mContext, "File pdf telah disimpan ke "+
						filePdf.getAbsolutePath(), Toast.LENGTH_LONG).show();
				// On API 26 and above, the file is shared as a content URI from the FileProvider
				// authority package name plus ".provider", with read permission granted; older
				// versions use a plain file URI.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Uri path	=	FileProvider.getUriForFile(mContext,
							mContext.getApplicationContext().getPackageName() + ".provider", filePdf);

					Intent intent	=	new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(path, "application/pdf");
					// If no app can view PDFs, the exception is swallowed and only the toast
					// remains.
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {

					}
				} else {
					Uri path = Uri.fromFile(filePdf);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setDataAndType(path, "application/pdf");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {

					}
				}
			}
		}
	}

	/**
	 * Regenerates the same PDF file as exportPdf, then offers a send chooser addressed to the
	 * customer's email with the file attached.
	 */
	private void emailPdf(){
		if(mCustomer != null){
			String fileName		=	"TAGIHAN_"+mCustomer.getUxid()+".pdf";
			AppDir appDir		=	new AppDir("KasirToko");
			if(!appDir.rootDir().exists()) appDir.rootDir().mkdir();
			if(!appDir.dir("pdf").exists())	appDir.dir("pdf").mkdir();
			File filePdf	=	new File(appDir.dir("pdf"), fileName);
			if(new PdfPiutang(mContext)
					.exportSave(mCustomer, filePdf.getAbsolutePath())){
				final Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("vnd.android.cursor.dir/email");
				// The customer's email address is the only recipient.
				String to[] = {mCustomer.getEmail()};
				emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
				emailIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("file://"+filePdf.getAbsolutePath()));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SURAT_TAGIHAN_"+
						mCustomer.getUxid());
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Detail tagihan ada pada attachment");

				// A chooser is used so the user picks the sending app; no
				// ActivityNotFoundException is caught here.
				startActivity(Intent.createChooser(emailIntent, "Kirim email..."));

			}
		}
	}

}
