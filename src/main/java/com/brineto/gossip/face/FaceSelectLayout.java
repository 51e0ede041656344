/*
 * Shows every emoji from FaceConversionUtil as swipeable pages in a fixed-height ViewPager with a
 * dot indicator, and reports taps to one listener. setRows is where the list is split into pages,
 * the pager is sized and a new FacePagerAdapter is installed; show(rows) reaches it, and the
 * constructor calls it once with three rows. Each page is built as a GridView of seven columns,
 * backed by a FaceAdapter over that page's list. The shared pages field is read by the pager
 * adapter, the tap handler and the scroll listener, so it is only ever replaced as a whole inside
 * setRows.
 */
package com.brineto.gossip.face;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brineto.gossip.R;
import com.brineto.gossip.widget.viewflow.CircleFlowIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged face picker: pages of 7 columns, the last cell of each page being the delete key (id
 * R.drawable.face_del_icon, empty character), with page dots below. Starts hidden.
 */
public class FaceSelectLayout extends LinearLayout {
    private static final int COLUMNS = 7;
    private static final int DEFAULT_ROWS = 3;

    public interface onFaceItemClickListener {
        void onFaceItemClick(ChatEmoji emoji);
    }

    private final ViewPager pager;
    private final CircleFlowIndicator indicator;
    /** Height of one row, as item_face's 44dp. */
    private final int cellHeight;
    private int rows;
    private List<List<ChatEmoji>> pages = new ArrayList<List<ChatEmoji>>();
    private onFaceItemClickListener listener;

    public FaceSelectLayout(Context context) {
        this(context, null);
    }

    public FaceSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.custom_faceselectlayout, this);
        pager = (ViewPager) findViewById(R.id.vp_contains);
        indicator = (CircleFlowIndicator) findViewById(R.id.circle_viewflowindicator);
        // Converts 44dp to pixels: at density 2.0 a row is 88 px, so three rows are 264 px plus
        // the pager's padding.
        cellHeight = (int) (44 * getResources().getDisplayMetrics().density);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // Passing position plus offset gives a fractional page, so the dots follow the
                // drag: halfway from page 1 to page 2 reports 1.5.
                indicator.setPosition(pages.size(), position + offset);
            }
        });
        // rows starts at 0, so this first call never hits the early return and always builds the
        // pages.
        setRows(DEFAULT_ROWS);
        setVisibility(GONE);
    }

    public void setOnFaceItemClickListener(onFaceItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        show(DEFAULT_ROWS);
    }

    /** Shows the picker with the given number of rows per page. */
    public void show(int rows) {
        setRows(rows);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isHidden() {
        return getVisibility() != VISIBLE;
    }

    private void setRows(int rows) {
        // Zero or negative counts become one row, which leaves 6 faces and the delete key per
        // page.
        rows = Math.max(1, rows);
        // An unchanged count keeps the current pages, adapter and scroll position, so repeated
        // show() calls are cheap.
        if (rows == this.rows) {
            return;
        }
        this.rows = rows;
        List<ChatEmoji> all = FaceConversionUtil.getInstace().getEmojis();
        // One cell per page is kept for the delete key: 3 rows give 21 cells, so 20 faces per
        // page.
        int perPage = rows * COLUMNS - 1;
        pages = new ArrayList<List<ChatEmoji>>();
        // With 50 faces and 20 per page, i takes 0, 20 and 40, giving pages of 20, 20 and 10
        // faces. An empty list gives no pages and a zero-page indicator.
        for (int i = 0; i < all.size(); i += perPage) {
            // The sub-list is copied because the next line appends to the page, which must not
            // change the shared emoji list.
            List<ChatEmoji> page = new ArrayList<ChatEmoji>(all.subList(i, Math.min(all.size(), i + perPage)));
            // On a short last page the delete key comes right after the last face, not in the last
            // column.
            page.add(new ChatEmoji(R.drawable.face_del_icon, "", "face_del_icon"));
            pages.add(page);
        }
        ViewGroup.LayoutParams lp = pager.getLayoutParams();
        // The pager is made exactly tall enough for the rows of cells, so no page scrolls
        // vertically.
        lp.height = rows * cellHeight + pager.getPaddingTop() + pager.getPaddingBottom();
        pager.setLayoutParams(lp);
        // A new adapter makes the pager drop any grids built from the old split.
        pager.setAdapter(new FacePagerAdapter());
        indicator.setPosition(pages.size(), 0);
    }

    private class FacePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final List<ChatEmoji> page = pages.get(position);
            GridView grid = new GridView(getContext());
            grid.setNumColumns(COLUMNS);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setAdapter(new FaceAdapter(page));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    if (listener != null) {
                        // pos indexes this page's list, so tapping the last cell passes the delete
                        // entry, whose character is empty; the listener has to tell it apart.
                        listener.onFaceItemClick(page.get(pos));
                    }
                }
            });
            container.addView(grid);
            return grid;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private class FaceAdapter extends BaseAdapter {
        private final List<ChatEmoji> faces;

        FaceAdapter(List<ChatEmoji> faces) {
            this.faces = faces;
        }

        @Override
        public int getCount() {
            return faces.size();
        }

        @Override
        public Object getItem(int position) {
            return faces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled cells are reused as they are, and only their image is replaced.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_face, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.item_iv_face)).setImageResource(faces.get(position).getId());
            return convertView;
        }
    }
}
