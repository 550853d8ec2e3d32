/*
 * Reads and writes category rows in the database that CategoryDataBase copies into place,
 * returning them as Category objects. open must run before any query because every method uses the
 * handle it stores; close releases that handle through the helper. Lookups by uxid or name bind
 * their argument, while searchPart places the keyword inside the LIKE text after removing single
 * quotes. save and add keep names unique by returning the existing row when a name is taken. save
 * also passes a rename to ProductDataSource so that products follow the new category name.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Category;

import java.util.LinkedList;

public class CategoryDataSource {

    Context mContext;

    private SQLiteDatabase categorySql;

    private CategoryDataBase categoryDataBase;
    /**
     * Fixed projection whose order (id, uxid, name, default) matches the positions that
     * cursorToCategory reads.
     */
    private String[] categoryColumns = {
            CategoryDataBase.COLUMN_ID,
            CategoryDataBase.COLUMN_UXID,
            CategoryDataBase.COLUMN_NAME,
            CategoryDataBase.COLUMN_DEFAULT
    };

    public CategoryDataSource(Context context){
        categoryDataBase = new CategoryDataBase(context);
        mContext = context;
    }

    public void open() throws SQLException {
        categorySql = categoryDataBase.getDataBase();
    }

    public void close(){
        categoryDataBase.close();
    }

    /**
     * Reads positions 0 to 3, so the cursor must give id, uxid, name and default in that order.
     * Queries that use categoryColumns guarantee this, while the SELECT * lookups depend on the
     * table's own column order.
     */
    private Category cursorToCategory(Cursor cursor){
        Category category = new Category();

        category.setId(cursor.getString(0));
        category.setUxid(cursor.getString(1));
        category.setName(cursor.getString(2));
        category.setDefault(cursor.getString(3));

        return category;
    }

    public boolean existsByUxid(String uxid){
        boolean  exists = false;
        String query = "SELECT * FROM "+CategoryDataBase.TABLE_CATEGORY+
                " WHERE "+CategoryDataBase.COLUMN_UXID+"=? LIMIT 1";
        // String.valueOf turns a null uxid into the text "null", so the bound query looks for that
        // literal value instead of throwing.
        Cursor cursor = categorySql.rawQuery(query, new String[]{String.valueOf(uxid)});
        exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public boolean existsByName(String name){
        boolean  exists = false;
        String query = "SELECT * FROM "+CategoryDataBase.TABLE_CATEGORY+
                " WHERE "+CategoryDataBase.COLUMN_NAME+"=? LIMIT 1";
        Cursor cursor = categorySql.rawQuery(query, new String[]{String.valueOf(name)});
        exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * When no row matches, a newly constructed Category is returned instead of null, so callers
     * always receive an object.
     */
    public Category infoByUxid(String uxid){
        Category category = new Category();
        String query = "SELECT * FROM "+CategoryDataBase.TABLE_CATEGORY+
                " WHERE "+CategoryDataBase.COLUMN_UXID+"=? LIMIT 1";
        Cursor cursor = categorySql.rawQuery(query, new String[]{String.valueOf(uxid)});
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            category = cursorToCategory(cursor);
        }
        cursor.close();
        return category;
    }

    public Category infoByName(String name){
        Category category = new Category();
        String query = "SELECT * FROM "+CategoryDataBase.TABLE_CATEGORY+
                " WHERE "+CategoryDataBase.COLUMN_NAME+"=? LIMIT 1";
        Cursor cursor = categorySql.rawQuery(query, new String[]{String.valueOf(name)});
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            category = cursorToCategory(cursor);
        }
        cursor.close();
        return category;
    }

    /**
     * Returns the stored row after writing it. When the name is already taken, nothing is written
     * and the existing row with that name is returned.
     */
    public Category save(Category category){
        Category newCategory = new Category();
        ContentValues values = new ContentValues();

        values.put(CategoryDataBase.COLUMN_UXID, category.getUxid());
        values.put(CategoryDataBase.COLUMN_NAME, category.getName());
        values.put(CategoryDataBase.COLUMN_DEFAULT, category.getDefault());

        // The name is checked first, so a save that keeps a category's current name finds the name
        // taken and returns the stored row without writing.
        if(!existsByName(category.getName())){
            if(!existsByUxid(category.getUxid())){
                categorySql.insert(CategoryDataBase.TABLE_CATEGORY, null, values);
                newCategory = infoByUxid(category.getUxid());
            }
            else{
                // Read before the update so the old name is still available for the product rename
                // below. For example, renaming uxid A from "Food" to "Snacks" passes "Food" and
                // "Snacks" to updateCategory.
                Category oldCategory = infoByUxid(category.getUxid());
                categorySql.update(CategoryDataBase.TABLE_CATEGORY, values, CategoryDataBase.COLUMN_UXID+"=?",
                        new String[]{String.valueOf(category.getUxid())});
                // Begin for Product Category Update
                newCategory = infoByUxid(category.getUxid());
                // Opens its own ProductDataSource just for the rename and closes it immediately
                // afterwards.
                ProductDataSource dataSource = new ProductDataSource(mContext);
                dataSource.open();
                dataSource.updateCategory(oldCategory.getName(), newCategory.getName());
                dataSource.close();
                // End for Product Category Update
            }
        }
        else{
            newCategory = infoByName(category.getName());
        }

        return newCategory;
    }

    /**
     * The uxid and default come from a freshly constructed Category, and the inserted row is read
     * back by that uxid. If the name already exists, the stored row is returned and nothing is
     * inserted.
     */
    public Category add(String category_name){
        Category newCategory = new Category();
        ContentValues values = new ContentValues();

        values.put(CategoryDataBase.COLUMN_UXID, newCategory.getUxid());
        values.put(CategoryDataBase.COLUMN_NAME, category_name);
        values.put(CategoryDataBase.COLUMN_DEFAULT, newCategory.getDefault());

        if(!existsByName(category_name)){
            categorySql.insert(CategoryDataBase.TABLE_CATEGORY, null, values);

            newCategory = infoByUxid(newCategory.getUxid());
        }
        else{
            newCategory = infoByName(category_name);
        }

        return newCategory;
    }

    public void deleteUxid(String uxid){
        categorySql.delete(CategoryDataBase.TABLE_CATEGORY, CategoryDataBase.COLUMN_UXID+"=?",
                new String[]{String.valueOf(uxid)});
    }

    /**
     * Returns every row in name order, or an empty list when the table is empty or the query
     * throws.
     */
    public LinkedList<Category> listAll(){
        LinkedList<Category> listCategory = new LinkedList<>();
        try{
            Cursor cursor = categorySql.query(CategoryDataBase.TABLE_CATEGORY,
                    categoryColumns, null, null, null, null, CategoryDataBase.COLUMN_NAME+" ASC", null);

            if(cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    do{
                        Category category = new Category();
                        category = cursorToCategory(cursor);
                        listCategory.add(category);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return listCategory;
    }

    public LinkedList<Category> listPart(int part) {
        LinkedList<Category> listCategory = new LinkedList<Category>();

        try {
            // The limit "part,30" skips part rows and returns up to 30, so part is a row offset,
            // not a page number. For example, part 60 returns rows 61 to 90 in name order.
            Cursor cursor = categorySql.query(CategoryDataBase.TABLE_CATEGORY,
                    categoryColumns, null, null, null, null, CategoryDataBase.COLUMN_NAME+" ASC", String.valueOf(part) + ",30");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Category category = new Category();
                        category = cursorToCategory(cursor);
                        listCategory.add(category);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return listCategory;
    }

    public LinkedList<Category> searchPart(String keyword, int part) {

        // Quotes are removed because the keyword sits inside a quoted LIKE literal, so "o'neil"
        // becomes "oneil". A % or _ typed by the user still acts as a LIKE wildcard, and a null
        // keyword throws here.
        keyword = keyword.replace("'", "");

        LinkedList<Category> listCategory = new LinkedList<Category>();

        try {
            Cursor cursor = categorySql.query(CategoryDataBase.TABLE_CATEGORY,
                    categoryColumns, CategoryDataBase.COLUMN_NAME+" LIKE '%"+keyword+"%'", null, null, null, CategoryDataBase.COLUMN_NAME + " ASC",
                    String.valueOf(part) + ",30");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Category category = new Category();
                        category = cursorToCategory(cursor);
                        listCategory.add(category);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return listCategory;
    }

    /**
     * Counts by fetching every row with the full projection. If an SQLiteException occurs, it is
     * printed and 0 is returned.
     */
    public int rowCount(){
        int count = 0;
        try{
            Cursor cursor = categorySql.query(CategoryDataBase.TABLE_CATEGORY,
                    categoryColumns, null, null, null, null, null, null);
            count = cursor.getCount();
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }

        return count;
    }

}
