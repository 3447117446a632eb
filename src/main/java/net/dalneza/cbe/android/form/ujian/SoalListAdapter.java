/*
 * Binds SoalListItem entries to RecyclerView rows that show the question number and answer text.
 * The answer background comes from the item's colour string. A row is highlighted when its parsed
 * id equals the value given to setCurrentIdSoal.
 */
package net.dalneza.cbe.android.form.ujian;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import net.dalneza.cbe.android.R;

public class SoalListAdapter extends RecyclerView.Adapter<SoalListAdapter.MyViewHolder> {

    private List<SoalListItem> _soalList;
    private int _currentIdSoal;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView NoSoal, JwbSoal;
        public FrameLayout LyLayoutSoal;

        public MyViewHolder(View view) {
            super(view);
            NoSoal = (TextView) view.findViewById(R.id.tvNoSoal);
            JwbSoal = (TextView) view.findViewById(R.id.tvJwbSoal);
            LyLayoutSoal = (FrameLayout) view.findViewById(R.id.lyLayoutSoal);
        }
    }

    /**
     * Only stores the id; rows change colour the next time they are bound.
     */
    public void setCurrentIdSoal(int idSoal)
    {
        _currentIdSoal = idSoal;
    }

    public SoalListAdapter(List<SoalListItem> soalList) {
        _soalList = soalList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.soal_recv_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        SoalListItem item = _soalList.get(position);

        String sbg = "#ffffff";
        // IdSoal is kept as a string and parsed here, so a non-numeric id throws
        // NumberFormatException during binding.
        int idsoal = Integer.parseInt(item.IdSoal);

        if (idsoal == _currentIdSoal) sbg = "#b70db4";

        holder.NoSoal.setText(item.NoSoal);
        holder.JwbSoal.setText(item.JwbSoal);
        // Color.parseColor accepts forms like "#rrggbb" and throws IllegalArgumentException on any
        // other string.
        holder.JwbSoal.setBackgroundColor(Color.parseColor(item.Color));

        holder.LyLayoutSoal.setBackgroundColor(Color.parseColor(sbg));
    }

    @Override
    public int getItemCount() {
        return _soalList.size();
    }
}
