/*
 * Shows frequently asked questions as an expandable list, filtered by a text search and a category
 * spinner. onCreate registers faqReceiver and asks MunicipalApi for the categories. The
 * "categorias-faq" broadcast fills categoryNames and categorySlugs, binds the spinner and arms the
 * search box. Pressing enter in the box, or picking a real category, requests FAQs with the typed
 * text and that category's slug. The "preguntas-y-respuestas" broadcast then rebuilds the list
 * from the returned posts. Spinner positions are turned into slugs through categoryNames, so both
 * collections must stay in spinner order.
 */
package com.dordaren.msmconectado.conectar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreguntasRespuestasActivity extends Activity implements AdapterView.OnItemSelectedListener{

  /**
   * Rows of the list; cleared and refilled on each questions broadcast.
   */
  private ArrayList<FaqItem> items = new ArrayList<FaqItem>();
  private GroupedListAdapter faqAdapter;
  private ExpandableListView faqList;
  /**
   * After loadCategories, index 0 holds the placeholder "Seleccione una categoria" and the terms
   * follow in order, so a spinner position is also an index here.
   */
  private List<String> categoryNames = new ArrayList<String>();
  /**
   * Maps a category title to its slug; if two terms share a title, only the last slug is kept.
   */
  private Map<String, String> categorySlugs = new HashMap<String, String>();

  /**
   * Called from loadCategories, so the spinner and maps are filled by the time enter is pressed;
   * each call replaces the box's key listener.
   */
  private void setupSearch() {
    
    final EditText search = (EditText) findViewById(R.id.buscador);

    
    search.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          // Perform action on key press
          Spinner categoria = (Spinner) findViewById(R.id.buscarCategoria);
          String input = search.getText().toString();
         
          // The placeholder means no category, so an empty slug is sent. Otherwise the position
          // gives a title and then a slug: position 2 gives the second term's slug, because index
          // 0 is the placeholder.
          if (categoria.getSelectedItem().equals("Seleccione una categoria")) {
          	MunicipalApi.loadFaqs(getApplicationContext(), input, "");
          } else {       
            Integer id = categoria.getSelectedItemPosition();  
            String catName = categoryNames.get(id);
            String catSlug = categorySlugs.get(catName);      
            MunicipalApi.loadFaqs(getApplicationContext(), input, catSlug);
          }
          
          // Consuming the enter key-down keeps it from reaching the EditText; other keys pass
          // through.
          return true;
        }
        
        return false;
      }
    });
    
  }

  private void addItem(String title, String content) {
        FaqItem item = new FaqItem();
        item.setTitle(title);
        item.setContent(content);
        items.add(item);
    }
  
  /**
   * Collapses each group so a freshly bound adapter starts with every group closed.
   */
  private void collapseAllGroups () {
    int count = faqAdapter.getGroupCount();
    for (int i = 0 ; i < count ; i++) {
      faqList.collapseGroup(i);	
    }
  }
  
  private void registerReceivers() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("categorias-faq");
    filter.addAction("preguntas-y-respuestas");
    this.registerReceiver(faqReceiver, filter);
  }
  
  /**
   * Rebuilds the list from scratch: it clears items, strips markup from each post body, then binds
   * a new adapter and new listeners. A count of zero shows a toast and binds an empty list.
   */
  private void loadQuestions(JSONObject data) {
    try {
        items.clear();
        Integer count = data.getInt("count");
        
        if (count > 0) {
          JSONArray posts = data.getJSONArray("posts");

          for (int i=0 ; i< posts.length(); i++) {
            JSONObject post = (JSONObject)posts.get(i);
            // Strips whole tags, a tag cut off at a line end, any text up to the first remaining
            // '>', the &nbsp; and &amp; entities, and bracketed shortcodes. For example "<p>Hola
            // [x]</p>" loses both tags and then "[x]", leaving "Hola ".
            String content = post.getString("content").replaceAll("<(.*?)>","")
              .replaceAll("<(.*?)\n","")
              .replaceFirst("(.*?)>","")
              .replaceAll("&nbsp;","")
              .replaceAll("&amp;","")
              .replaceAll("\\[.*?\\]","");

            addItem(post.getString("title"), content);
          }
         
        } else {
          Toast.makeText(this.getBaseContext(), "No se encontraron resultados", Toast.LENGTH_LONG).show();
        }
        
        faqList = (ExpandableListView)findViewById(R.id.myList);
        faqAdapter = new GroupedListAdapter(this, items);
        faqList.setAdapter(faqAdapter);
        collapseAllGroups();
        
        
        faqList.setOnChildClickListener(childClickListener);
        // Keeps only one group open: expanding group 3 while group 0 is open collapses group 0.
        // Each rebuild creates a new listener, so its last group starts again at -1.
        faqList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int lastExpandedGroup = -1;
            @Override
            public void onGroupExpand(int newGroup) {
                if(newGroup != lastExpandedGroup)
                	faqList.collapseGroup(lastExpandedGroup);
                lastExpandedGroup = newGroup;
            }
        });
        
      } catch (JSONException e) {
    
      }
  }

  /**
   * Returning false leaves child clicks unhandled.
   */
  private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            return false;
        }
  };
  
  /**
   * Each action carries its JSON as an extra whose key equals the action name; parse errors are
   * only printed.
   */
  private BroadcastReceiver faqReceiver = new BroadcastReceiver() {
		@Override
	  public void onReceive(Context context, Intent intent) {
	    if (intent.getAction().equals("categorias-faq")) {
	      try {
	        JSONObject response = new JSONObject(intent.getExtras().getString("categorias-faq"));
	        loadCategories(response);
	      } catch (JSONException e) {
	        e.printStackTrace();
	      } 
	    } else if (intent.getAction().equals("preguntas-y-respuestas")) {
	      try {
	        JSONObject response = new JSONObject(intent.getExtras().getString("preguntas-y-respuestas"));
	        loadQuestions(response);
	      } catch (JSONException e) {
	        e.printStackTrace();
	      } 
	    }
	  }
	};
  
  private void setupActionBar() {
	  Drawable headerDrawable = getResources().getDrawable(R.drawable.header_conectar_collapsed);
	  headerDrawable.setAlpha(255);
  	getActionBar().setBackgroundDrawable(headerDrawable);
	  getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_conectar));	
  }
	
  /**
   * Replaces both collections with new ones before binding them to the spinner. If parsing the
   * terms fails partway, the spinner still shows the entries read before the error.
   */
  private void loadCategories(JSONObject data) {
		
    categoryNames = new ArrayList<String>();
    categorySlugs = new HashMap<String, String>();
    
    try {
      JSONArray posts = data.getJSONArray("terms");
      categoryNames.add("Seleccione una categoria");
      
      for (int i=0 ; i < posts.length(); i++) {
        JSONObject post = (JSONObject) posts.get(i);
        
        String slug = post.getString("slug");
        String title = post.getString("title");
          
        categoryNames.add(title);
        categorySlugs.put(title, slug);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
   
    Spinner spinner = (Spinner) findViewById(R.id.buscarCategoria);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, categoryNames);
    // Specify the layout to use when the list of choices appears
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // Apply the adapter to the spinner
    spinner.setAdapter(adapter);
    // Selection is handled in onItemSelected; search is armed only here, once the categories
    // exist.
    spinner.setOnItemSelectedListener(this);
    setupSearch();
	}
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);  
    setContentView(R.layout.activity_preguntas_respuestas);

    NetworkHelper.isNetworkAvailable(this.getApplicationContext());
    // Registered before the category request is issued, so the reply broadcast can be received.
    registerReceivers();
    
    MunicipalApi.loadFaqCategories(getApplicationContext());
    setupActionBar();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	super.onCreateOptionsMenu(menu);
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.conectar_inn, menu);
    return true;
  }
  
  @Override
  protected void onDestroy() {
    // Pairs with registerReceivers in onCreate.
    super.onDestroy();
    unregisterReceiver(faqReceiver);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    // Picking the placeholder sends no request; any other category reloads the FAQs with the
    // current search text and that category's slug.
    if (parent.getId() == R.id.buscarCategoria) {
        
        String catName = categoryNames.get(pos);
        if (!catName.equals("Seleccione una categoria")) {
          String catSlug = categorySlugs.get(catName);
          
          EditText search = (EditText) findViewById(R.id.buscador);
          String input = search.getText().toString();
          MunicipalApi.loadFaqs(getApplicationContext(), input, catSlug);
        }
    }  
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    // Search opens BuscarActivity with capa set to todas; unknown items go to the superclass
    // without starting anything.
    switch (item.getItemId()) {
      case R.id.action_conectar:
      	intent = new Intent(getApplicationContext(), ConectarActivity.class);
        break;

      case R.id.action_volver_home:
      	intent = new Intent(getApplicationContext(), MainActivity.class);
        break;

      case R.id.action_search:
      	intent = new Intent(getApplicationContext(), BuscarActivity.class);
      	intent.putExtra("capa", "todas");
        break;
        
      default:
        return super.onOptionsItemSelected(item);
    }
      
  	startActivity(intent);
  	return true;
  }
}
