/*
 * Shows a live place search: each edit of the search field queries
 * ArbaeenSqliteAdapter.getSearchedPlaces and hands the result to Adapter_search_page. The back
 * button asks the host activity to remove the fragment. The host activity must implement
 * InterfaceSearchFragment, because onCreateView casts it and both the adapter and the back button
 * use that reference. Views are looked up through the activity, not the fragment's own view, so
 * setup happens in onActivityCreated, after the fragment's layout is attached.
 */
package com.cymetra.arbaeen.android.Fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.adapters.Adapter_search_page;
import com.cymetra.arbaeen.android.database.ArbaeenSqliteAdapter;
import com.cymetra.arbaeen.android.interfaces.InterfaceSearchFragment;
import com.cymetra.arbaeen.android.sampleClasses.PLACE;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearch extends Fragment {

    EditText searchTerm;
    RecyclerView recyclerView;

    ImageButton backButton;
    ArbaeenSqliteAdapter sqlite;
    Adapter_search_page adapter;
    /**
     * Holds the current results. It is replaced with a new list, not changed in place, on every
     * text change.
     */
    List<PLACE> places=  new ArrayList<>();

    Toolbar toolbar;

    Fragment_map map=null;
    InterfaceSearchFragment interfaceSearchFragment;

    Utils utils;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_search,container,false);
        // Throws ClassCastException if the host activity does not implement
        // InterfaceSearchFragment.
        interfaceSearchFragment=(InterfaceSearchFragment) getActivity();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        utils=new Utils(getActivity());
        searchTerm=getActivity().findViewById(R.id.searchText);
        backButton=getActivity().findViewById(R.id.backButton);
        utils.setFont_sans(searchTerm,utils.FONT_iranSans);


        // The adapter starts with the empty places list. Its fourth argument is passed as null.
        adapter=new Adapter_search_page(getActivity(),places,interfaceSearchFragment,null);
        sqlite=new ArbaeenSqliteAdapter(getActivity());

        recyclerView=getActivity().findViewById(R.id.recyclerView);


        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        searchTerm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the field empties the list without a database query. Every other edit,
                // even a single character, runs getSearchedPlaces with the full text.
                if(s.length()==0){
                    places=new ArrayList<>();
                    // The adapter's places field is reassigned before notifying, because places
                    // now refers to a new list object.
                    adapter.places=places;
                    adapter.notifyDataSetChanged();
                }
                else{
                    places=sqlite.getSearchedPlaces(s.toString());
                    adapter.places=places;
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The host activity decides how the fragment is removed. This fragment only
                // forwards the click.
                interfaceSearchFragment.removeFragment();
            }
        });

    }
}
