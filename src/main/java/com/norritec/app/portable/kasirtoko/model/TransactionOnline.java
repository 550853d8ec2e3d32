/*
 * Holds one online sales transaction (store account, customer, shipping address, amounts, time,
 * note and status) and converts it to and from a flat JSON object whose keys all start with
 * "transaction_". The no-argument constructor stamps a new record with a generated uxid and the
 * current time. The string constructor parses JSON and overwrites only the fields whose keys it
 * finds. toJSON writes every field back under the same keys, so the text from getString can be fed
 * back to the string constructor to rebuild a record with the same non-null field values.
 */
package com.norritec.app.portable.kasirtoko.model;

import com.norritec.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields start non-null, with empty strings and zeros, and status starts at "TEMP". The only
 * link kept between fields is that setTimestamp refreshes the four date strings; amounts,
 * addresses and status are stored as given.
 */
public class TransactionOnline
{
  /**
   * Filled only from "transaction_id" or setId; neither constructor generates it, unlike uxid.
   */
  private String id = "";
  private String account_uxid = "";
  
  private String user_email = "";
  private String user_store_name = "";
  private String user_store_phone = "";
  
  /**
   * Only the no-argument constructor generates this through TimeFunc.generateId("TRS"). A record
   * parsed from JSON without "transaction_uxid" keeps the empty string.
   */
  private String uxid = "";
  private String number = "";
  
  
  private String customer_email = "";
  private String customer_realname = "";
  private String customer_phone = "";
  private String customer_company = "";
  private String customer_address1 = "";
  private String customer_address2 = "";
  private String customer_address3 = "";
  private String customer_address4 = "";
  private String customer_address5 = "";
  
  private String shipping_realname = "";
  private String shipping_code = "";
  private String shipping_phone = "";
  private String shipping_company = "";
  private String shipping_email = "";
  private String shipping_address1 = "";
  private String shipping_address2 = "";
  private String shipping_address3 = "";
  private String shipping_address4 = "";
  private String shipping_address5 = "";
  
  /**
   * Each amount is stored independently, and no setter recomputes total from value or
   * shipping_cost.
   */
  private double shipping_cost = 0.0;
  private double weight = 0.0;
  private double value = 0.0;
  private double total = 0.0;
  
  /**
   * Text forms of timestamp. The no-argument constructor and setTimestamp derive them, but the
   * JSON constructor reads them as stored, so after parsing they need not match timestamp.
   */
  private String day = "";
  private String month = "";
  private String year = "";
  private String date = "";
  /**
   * Kept as an int, so only values TimeFunc.getTimestamp returns, or that JSON holds as an int,
   * fit here.
   */
  private int timestamp = 0;
  
  private String note = ""; //Catatan
  /**
   * Both constructors start from "TEMP"; the JSON constructor replaces it only when
   * "transaction_status" is present.
   */
  private String status = "TEMP";
  
  
  public TransactionOnline()
  {
    // The id prefix is fixed here, so every generated uxid starts from TimeFunc.generateId called
    // with "TRS".
    this.uxid = TimeFunc.generateId("TRS");
    // The clock is read once and the same value feeds all four derived fields, so day, month, year
    // and date describe one instant rather than separate clock reads.
    this.timestamp = TimeFunc.getTimestamp();
    this.day = TimeFunc.getDay(timestamp);
    this.month = TimeFunc.getMonth(timestamp);
    this.year = TimeFunc.getYear(timestamp);
    this.date = TimeFunc.getDateTime(timestamp);
  }
  
  /**
   * Every field gets its own try block, so a missing key or an unconvertible value leaves just
   * that field at its default while the rest still load. A string that is not a JSON object is
   * caught by the outer catch, leaving every field at its default: uxid "", timestamp 0, status
   * "TEMP". No uxid or time is generated here.
   */
  public TransactionOnline(String str)
  {
    try {
      JSONObject json = new JSONObject(str);
      
      try
      {
        // Example: input {"transaction_uxid":"A1","transaction_total":5} yields id "", uxid "A1",
        // total 5.0 and status "TEMP", with no exception escaping.
        this.id = json.getString("transaction_id");
      }
      catch(JSONException e) {}
      try
      {
        this.account_uxid = json.getString("transaction_account_uxid");
      }
      catch(JSONException e) {}
      try
      {
        this.user_email = json.getString("transaction_user_email");
      }
      catch(JSONException e) {}
      try
      {
        this.user_store_name = json.getString("transaction_user_store_name");
      }
      catch(JSONException e) {}
      try
      {
        this.user_store_phone = json.getString("transaction_user_store_phone");
      }
      catch(JSONException e) {}
      
      //UXID
      try
      {
        // Overwrites the default empty uxid only if the key exists, so records loaded from JSON
        // keep their stored identifier.
        this.uxid = json.getString("transaction_uxid");
      }
      catch(JSONException e) {}
      try
      {
        this.number = json.getString("transaction_number");
      }
      catch(JSONException e) {}
      
      //Customer
     try
      {
        // Customer and shipping fields are read separately, and nothing copies customer data into
        // shipping when the shipping keys are absent.
        this.customer_email = json.getString("transaction_customer_email");
      }
      catch(JSONException e) {}
      try {
        this.customer_realname = json.getString("transaction_customer_realname");
      }
      catch(JSONException e) {}
      try {
        this.customer_phone = json.getString("transaction_customer_phone");
      }
      catch(JSONException e) {}
      try {
        this.customer_company = json.getString("transaction_customer_company");
      }
      catch(JSONException e) {}
      try {
        this.customer_address1 = json.getString("transaction_customer_address1");
      }
      catch(JSONException e) {}
     try {
        this.customer_address2 = json.getString("transaction_customer_address2");
      }
      catch(JSONException e) {}
      try {
        this.customer_address3 = json.getString("transaction_customer_address3");
      }
      catch(JSONException e) {}
      try {
        this.customer_address4 = json.getString("transaction_customer_address4");
      }
      catch(JSONException e) {}
      try {
        this.customer_address5 = json.getString("transaction_customer_address5");
      }
      catch(JSONException e) {}
      
      
      //Shipping
      try {
        this.shipping_realname = json.getString("transaction_shipping_realname");
      }
      catch(JSONException e) {}
      try {
        this.shipping_code = json.getString("transaction_shipping_code");
      }
      catch(JSONException e) {}
      try {
        this.shipping_phone = json.getString("transaction_shipping_phone");
      }
      catch(JSONException e) {}
      try {
        this.shipping_company = json.getString("transaction_shipping_company");
      }
      catch(JSONException e) {}
      try {
        this.shipping_email = json.getString("transaction_shipping_email");
      }
      catch(JSONException e) {}
      try {
        this.shipping_address1 = json.getString("transaction_shipping_address1");
      }
      catch(JSONException e) {}
      try {
        this.shipping_address2 = json.getString("transaction_shipping_address2");
      }
      catch(JSONException e) {}
      try {
        this.shipping_address3 = json.getString("transaction_shipping_address3");
      }
      catch(JSONException e) {}
      try {
        this.shipping_address4 = json.getString("transaction_shipping_address4");
      }
      catch(JSONException e) {}
      try {
        this.shipping_address5 = json.getString("transaction_shipping_address5");
      }
      catch(JSONException e) {}
      
      
      try {
        // org.json getDouble accepts a JSON number or a numeric string, so both 12.5 and "12.5"
        // load as 12.5; any other value leaves 0.0.
        this.shipping_cost = json.getDouble("transaction_shipping_cost");
      }
      catch(JSONException e) {}
      try {
        this.weight = json.getDouble("transaction_weight");
      }
      catch(JSONException e) {}
      try {
        this.value = json.getDouble("transaction_value");
      }
      catch(JSONException e) {}
      try {
        this.total = json.getDouble("transaction_total");
      }
      catch(JSONException e) {}
      
      
      //Time
      try {
        // The date strings are taken verbatim and are not rebuilt from transaction_timestamp,
        // which is read afterwards.
        this.day = json.getString("transaction_day");
      }
      catch(JSONException e) {}
      try {
        this.month = json.getString("transaction_month");
      }
      catch(JSONException e) {}
      try {
        this.year = json.getString("transaction_year");
      }
      catch(JSONException e) {}
      try {
        this.date = json.getString("transaction_date");
      }
      catch(JSONException e) {}
      try {
        // Read last among the time fields, and unlike setTimestamp it does not touch day, month,
        // year or date. Calling setTimestamp(getTimestamp()) afterwards brings them back in line.
        this.timestamp = json.getInt("transaction_timestamp");
      }
      catch(JSONException e) {}
      
      //Note & Status
      try
      {
        this.note = json.getString("transaction_note");
      }
      catch(JSONException e) {}
      try
      {
        // A present but non-string status, or a missing one, leaves "TEMP" in place.
        this.status = json.getString("transaction_status");
      }
      catch(JSONException e) {}
    }
    catch(JSONException e)
    {
    }
  }
  
  //SET & GET DATA
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public void setAccountUxid(String account_uxid)
  {
    this.account_uxid = account_uxid;
  }
  
  public String getAccountUxid()
  {
    return this.account_uxid;
  }
  
  public void setUserEmail(String user_email)
  {
    this.user_email = user_email;
  }
  
  public String getUserEmail()
  {
    return this.user_email;
  }
  
  public void setUserStoreName(String user_store_name)
  {
    this.user_store_name = user_store_name;
  }
  
  public String getUserStoreName()
  {
    return this.user_store_name;
  }
  
  public void setUserStorePhone(String user_store_phone)
  {
    this.user_store_phone = user_store_phone;
  }
  
  public String getUserStorePhone()
  {
    return this.user_store_phone;
  }
  
  
  
  /**
   * Replaces the generated identifier outright, with no check for an empty value or the "TRS"
   * prefix.
   */
  public void setUxid(String uxid)
  {
    this.uxid = uxid;
  }
  
  public String getUxid()
  {
    return this.uxid;
  }
  
  public void setNumber(String number)
  {
    this.number = number;
  }
  
  public String getNumber()
  {
    return this.number;
  }
  
  
  public void setCustomerEmail(String customer_email)
  {
    this.customer_email = customer_email;
  }
  
  public String getCustomerEmail()
  {
    return this.customer_email;
  }
  
  public void setCustomerRealname(String customer_realname)
  {
    this.customer_realname = customer_realname;
  }
  
  public String getCustomerRealname()
  {
    return this.customer_realname;
  }
  
  public void setCustomerPhone(String customer_phone)
  {
    this.customer_phone = customer_phone;
  }
  
  public String getCustomerPhone()
  {
    return this.customer_phone;
  }
  
  public void setCustomerCompany(String customer_company)
  {
    this.customer_company = customer_company;
  }
  
  public String getCustomerCompany()
  {
    return this.customer_company;
  }
  
  public void setCustomerAddress1(String customer_address1)
  {
    this.customer_address1 = customer_address1;
  }
  
  public String getCustomerAddress1()
  {
    return this.customer_address1;
  }
  
  public void setCustomerAddress2(String customer_address2)
  {
    this.customer_address2 = customer_address2;
  }
  
  public String getCustomerAddress2()
  {
    return this.customer_address2;
  }
  
  public void setCustomerAddress3(String customer_address3)
  {
    this.customer_address3 = customer_address3;
  }
  
  public String getCustomerAddress3()
  {
    return this.customer_address3;
  }
  
  public void setCustomerAddress4(String customer_address4)
  {
    this.customer_address4 = customer_address4;
  }
  
  public String getCustomerAddress4()
  {
    return this.customer_address4;
  }
  
  public void setCustomerAddress5(String customer_address5)
  {
    this.customer_address5 = customer_address5;
  }
  
  public String getCustomerAddress5()
  {
    return this.customer_address5;
  }
  
  
  public void setShippingRealname(String shipping_realname)
  {
    this.shipping_realname = shipping_realname;
  }
  
  public String getShippingRealname()
  {
    return this.shipping_realname;
  }
  
  public void setShippingCode(String shipping_code)
  {
    this.shipping_code = shipping_code;
  }
  
  public String getShippingCode()
  {
    return this.shipping_code;
  }
  
  public void setShippingPhone(String shipping_phone)
  {
    this.shipping_phone = shipping_phone;
  }
  
  public String getShippingPhone()
  {
    return this.shipping_phone;
  }
  
  public void setShippingCompany(String shipping_company)
  {
    this.shipping_company = shipping_company;
  }
  
  public String getShippingCompany()
  {
    return this.shipping_company;
  }
  
  public void setShippingEmail(String shipping_email)
  {
    this.shipping_email = shipping_email;
  }
  
  public String getShippingEmail()
  {
    return this.shipping_email;
  }
  
  public void setShippingAddress1(String shipping_address1)
  {
    this.shipping_address1 = shipping_address1;
  }
  
  public String getShippingAddress1()
  {
    return this.shipping_address1;
  }
  
  public void setShippingAddress2(String shipping_address2)
  {
    this.shipping_address2 = shipping_address2;
  }
  
  public String getShippingAddress2()
  {
    return this.shipping_address2;
  }
  
  public void setShippingAddress3(String shipping_address3)
  {
    this.shipping_address3 = shipping_address3;
  }
  
  public String getShippingAddress3()
  {
    return this.shipping_address3;
  }
  
  public void setShippingAddress4(String shipping_address4)
  {
    this.shipping_address4 = shipping_address4;
  }
  
  public String getShippingAddress4()
  {
    return this.shipping_address4;
  }
  
  public void setShippingAddress5(String shipping_address5)
  {
    this.shipping_address5 = shipping_address5;
  }
  
  public String getShippingAddress5()
  {
    return this.shipping_address5;
  }
  
  
  
  /**
   * Changing the shipping cost does not adjust total; a caller that wants the sum has to set total
   * itself.
   */
  public void setShippingCost(double shipping_cost)
  {
    this.shipping_cost = shipping_cost;
  }
  
  public double getShippingCost()
  {
    return this.shipping_cost;
  }
  
  public void setWeight(double weight)
  {
    this.weight = weight;
  }
  
  public double getWeight()
  {
    return this.weight;
  }
  
  public void setValue(double value)
  {
    this.value = value;
  }
  
  public double getValue()
  {
    return this.value;
  }
  
  /**
   * Stored as given; no relation to value or shipping_cost is checked.
   */
  public void setTotal(double total)
  {
    this.total = total;
  }
  
  public double getTotal()
  {
    return this.total;
  }
  
  
  /**
   * Changes only this string. timestamp and the other date fields are left as they were, so they
   * can disagree until setTimestamp is called.
   */
  public void setDay(String day)
  {
    this.day = day;
  }
  
  public String getDay()
  {
    return this.day;
  }
  
  public void setMonth(String month)
  {
    this.month = month;
  }
  
  public String getMonth()
  {
    return this.month;
  }
  
  public void setYear(String year)
  {
    this.year = year;
  }
  
  public String getYear()
  {
    return this.year;
  }
  
  /**
   * Like the other date setters, this leaves timestamp unchanged.
   */
  public void setDate(String date)
  {
    this.date = date;
  }
  
  public String getDate()
  {
    return this.date;
  }
  
  
  /**
   * This is the one setter that keeps the time fields consistent: all four strings are recomputed
   * from the new value through TimeFunc. Example: setTimestamp(0) also replaces day, month, year
   * and date with TimeFunc's forms for 0.
   */
  public void setTimestamp(int timestamp)
  {
    this.timestamp = timestamp;
    this.day = TimeFunc.getDay(timestamp);
    this.month = TimeFunc.getMonth(timestamp);
    this.year = TimeFunc.getYear(timestamp);
    this.date = TimeFunc.getDateTime(timestamp);
  }
  
  public int getTimestamp()
  {
    return this.timestamp;
  }
  
  public void setNote(String note)
  {
    this.note = note;
  }
  
  public String getNote()
  {
    return this.note;
  }
  
  /**
   * Any string is accepted; nothing here limits status to particular values.
   */
  public void setStatus(String status)
  {
    this.status = status;
  }
  
  public String getStatus()
  {
    return this.status;
  } 
  
  //MAKERS
  public JSONObject toJSON()
  {
    // A fresh object is built on every call, so changing the returned JSON does not alter this
    // record.
    JSONObject json = new JSONObject();
    // One try covers all the puts. If a put throws, for instance because org.json rejects a NaN or
    // infinite double, the keys after it are skipped and the partial object is still returned.
    try {
      // Key names must match those read by the string constructor exactly, or a round trip through
      // getString drops that field back to its default.
      json.put("transaction_id", this.id);
      json.put("transaction_account_uxid", this.account_uxid);
      json.put("transaction_user_email", this.user_email);
      json.put("transaction_user_store_name", this.user_store_name);
      json.put("transaction_user_store_phone", this.user_store_phone);
      json.put("transaction_uxid", this.uxid);
      json.put("transaction_number", this.number);
      
      json.put("transaction_customer_email", this.customer_email);
      json.put("transaction_customer_realname", this.customer_realname);
      json.put("transaction_customer_phone", this.customer_phone);
      json.put("transaction_customer_company", this.customer_company);
      json.put("transaction_customer_address1", this.customer_address1);
      json.put("transaction_customer_address2", this.customer_address2);
      json.put("transaction_customer_address3", this.customer_address3);
      json.put("transaction_customer_address4", this.customer_address4);
      json.put("transaction_customer_address5", this.customer_address5);
      
      json.put("transaction_shipping_realname", this.shipping_realname);
      json.put("transaction_shipping_code", this.shipping_code);
      json.put("transaction_shipping_phone", this.shipping_phone);
      json.put("transaction_shipping_company", this.shipping_company);
      json.put("transaction_shipping_email", this.shipping_email);
      json.put("transaction_shipping_address1", this.shipping_address1);
      json.put("transaction_shipping_address2", this.shipping_address2);
      json.put("transaction_shipping_address3", this.shipping_address3);
      json.put("transaction_shipping_address4", this.shipping_address4);
      json.put("transaction_shipping_address5", this.shipping_address5);
      
      // The amounts are written as JSON numbers, which getDouble in the string constructor reads
      // back directly.
      json.put("transaction_shipping_cost", this.shipping_cost);
      json.put("transaction_weight", this.weight);
      json.put("transaction_value", this.value);
      json.put("transaction_total", this.total);
      
      
      json.put("transaction_day", this.day);
      json.put("transaction_month", this.month);
      json.put("transaction_year", this.year);
      json.put("transaction_date", this.date);
      // Both the timestamp and its derived strings are written, so a reader gets whatever pair
      // this record holds, even if setDay or similar made them disagree.
      json.put("transaction_timestamp", this.timestamp);
      
      json.put("transaction_note", this.note);
      json.put("transaction_status", this.status);
    }
    catch(JSONException e) {}
    
    return json;
  }
  
  /**
   * Returns the compact text form of toJSON. Passing it to the string constructor recreates the
   * record, keeping uxid and time fields instead of generating new ones.
   */
  public String getString()
  {
    JSONObject json = this.toJSON();
    return json.toString();
  }
  
}
