/*
 * Holds rows of styled text cells and turns them into views. Rows are built with row, kv, kvH and
 * Row.cell or kvm, and each cell's style selects one of the cell layouts. Adapter maps each row to
 * a view type that encodes its column styles, builds a row with one TextView per column, and binds
 * the cell values; an optional header view can come first. createView uses the same adapter
 * directly, inflating and binding every row into a plain container instead of a RecyclerView.
 */
package com.lorrator.miomix.uicomponent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrator.miomix.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Table extends Component implements Serializable {
    public interface Header {
        View createView(LayoutInflater inflater, ViewGroup parent);
    }

    public static class Cell implements Serializable {
        String value;
        int    style;

        public Cell(String value, int style) {
            this.value = value;
            this.style = style;
        }
    }

    public static class Row implements Serializable {
        public List<Cell> cells = new ArrayList<>();

        public Row cell(String value, int style) {
            cells.add(new Cell(value, style));
            return this;
        }

        public Row kvm(String key, String value) {
            // Key cells use style 2 and value cells use style 1, the same pair that Table.kv adds.
            cells.add(new Cell(key, 2));
            cells.add(new Cell(value, 1));
            return this;
        }

        public int size() {
            return cells.size();
        }
    }

    // Cell layouts; a cell's style is an index into this array
    static private final int[] mCellStyleDef = {
            R.layout.partial_table_cell_eh1,
            R.layout.partial_table_cell_v11,
            R.layout.partial_table_cell_ks1,
            R.layout.partial_table_cell_vm1,
            R.layout.partial_table_cell_vh1,
            R.layout.partial_table_cell_hk1,
            R.layout.partial_table_cell_hv1,
    };

    /**
     * Optional per-column layout weights and gravity values. With null, each cell layout keeps its
     * own settings; otherwise there must be an entry for every column of every row.
     */
    List<Integer> columnWeights;
    List<Integer> columnAlignments;
    public List<Row> rows;

    public Table() {
        this(null, null);
    }

    public Table(List<Integer> weights, List<Integer> alignments) {
        rows = new ArrayList<>();
        columnWeights = weights;
        columnAlignments = alignments;
    }

    /**
     * Uses the adapter only as a factory. Every row is created and bound once, in order, with
     * nothing recycled, so each row gets its own view.
     */
    private void createTable(ViewGroup container, RecyclerView.Adapter<ViewHolder> adapter) {
        int n_row = adapter.getItemCount();
        for (int row = 0; row < n_row; row++) {
            int item_type = adapter.getItemViewType(row);
            ViewHolder row_view = adapter.onCreateViewHolder(container, item_type);
            container.addView(row_view.itemView);

            adapter.onBindViewHolder(row_view, row);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.partial_table, parent, false);

        RecyclerView.Adapter<ViewHolder> adapter = getAdapter();
        createTable(view, adapter);

        return view;
    }

    public RecyclerView.Adapter<ViewHolder> getAdapter() {
        return getAdapter(null);
    }

    public RecyclerView.Adapter<ViewHolder> getAdapter(Header header) {
        return new Adapter(this, header);
    }

    public Cell getCell(int row, int col) {
        return rows.get(row).cells.get(col);
    }

    public Table kv(String k, String v) {
        row().cell(k, 2)
             .cell(v, 1);
        return this;
    }

    /**
     * Same as kv except that the value cell uses style 4.
     */
    public Table kvH(String k, String v) {
        row().cell(k, 2)
             .cell(v, 4);
        return this;
    }

    public Row row() {
        Row row = new Row();
        rows.add(row);
        return row;
    }

    public Row row(int at) {
        return rows.get(at);
    }

    public int size() {
        return rows.size();
    }

    public static class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private Header mHeader;
        private Table  mTable;

        public Adapter(Table table, Header header) {
            mTable = table;
            mHeader = header;
        }

        /**
         * Builds a row from a packed view type, column by column from left to right. The holder
         * keeps the TextViews in the same order that onBindViewHolder indexes them.
         */
        static private ViewHolder createRowView(LayoutInflater inflater, ViewGroup parent, List<Integer> colwidth_def, List<Integer> gravity_def, int style_seq) {
            ViewGroup container = (ViewGroup) inflater.inflate(R.layout.partial_table_row, parent, false);
            ViewHolder holder = new ViewHolder(container);

            int col = 0;
            // Decodes 3 bits per column, lowest first, and stops at the marker bit above the last
            // column, so style 0 works in any column: 728 decodes to 0, 3, 3.
            while (style_seq > 1) {
                int style = style_seq % 8;

                // Each style must be 0 to 6, the valid indexes of mCellStyleDef, even though 3
                // bits could hold 7.
                TextView cell = (TextView) inflater.inflate(mCellStyleDef[style], container, false);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cell.getLayoutParams();
                if (colwidth_def != null)
                    lp.weight = colwidth_def.get(col);
                cell.setLayoutParams(lp);

                if (gravity_def != null)
                    cell.setGravity(gravity_def.get(col));

                holder.cellViews.add(cell);
                container.addView(cell);

                style_seq >>= 3;
                col++;
            }

            return holder;
        }

        /**
         * Shifts adapter positions past the header, so with a header, position 3 shows row 2.
         */
        private int offset() {
            return mHeader == null ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return mTable.size() + offset();
        }

        @Override
        public int getItemViewType(int position) {
            // Header
            if (position == 0 && mHeader != null)
                return -1;

            // Pack each cell's style into 3 bits, first column in the lowest bits, under a marker
            // bit that keeps the number of columns
            int n = mTable.row(position - offset()).size();
            // Starting at 1 puts the marker bit above the packed styles. An empty row stays 1 and
            // gets no cells.
            int style_seq = 1;
            // For example, a kv row with styles 2, 1 packs to (1 << 6) + (1 << 3) + 2 = 74. Only 10
            // columns fit in an int.
            for (int col = n - 1; col >= 0; col--) {
                style_seq <<= 3;
                style_seq += mTable.getCell(position - offset(), col).style;
            }

            return style_seq;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder.isHeader())
                return;
            // The header view has no cells, so only table rows are bound.
            if (position == 0 && mHeader != null)
                return;
            int index = position - offset();

            int n = mTable.row(index).size();
            for (int col = 0; col < n; col++) {
                TextView cellView = holder.cellViews.get(col);
                // A null value keeps whatever text the cell layout already has, as in the empty
                // corner cell of an OFF/ON heading row.
                if (mTable.getCell(index, col).value != null)
                    cellView.setText(mTable.getCell(index, col).value);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // -1 is the type getItemViewType gives the header position.
            if (viewType == -1) {
                return new ViewHolder(mHeader.createView(inflater, parent));
            } else
                return createRowView(inflater, parent, mTable.columnWeights, mTable.columnAlignments, viewType);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled by createRowView in column order, and stays empty for a header holder.
         */
        List<TextView> cellViews = new LinkedList<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public boolean isHeader() {
            return cellViews == null;
        }
    }
}
