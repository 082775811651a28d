/*
 * Lists three help entries (online repair, repair progress and FAQ) in a RecyclerView and opens
 * the matching screen when one is tapped. initData fills models before initViews hands the list to
 * HelpAndFixAdapter. The click callback looks up the tapped position in that same list and picks
 * the target activity by comparing the entry's name with literal titles. The back controls and the
 * back key both close the screen.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.adapter.HelpAndFixAdapter;
import cn.edu.galtanex.peric_lock.models.HelpAndFixModel;

import java.util.ArrayList;
import java.util.List;

public class HelpAndRepairActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton ibBack;
    private TextView tvBack;
    /**
     * Shared by the adapter and the click callback, and the positions the adapter reports index
     * into this list.
     */
    private List<HelpAndFixModel> models = new ArrayList<>();
    private HelpAndFixModel selectedModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_fix);
        initData();
        initViews();
    }

    private void initData() {
        models.add(new HelpAndFixModel("在线报修", R.drawable.moregray));
        models.add(new HelpAndFixModel("报修进度查询", R.drawable.moregray));
        // These names must stay identical to the strings compared in onItemClick, or tapping that
        // entry opens nothing.
        models.add(new HelpAndFixModel("常见问题及解决", R.drawable.moregray));
    }

    private void initViews() {
        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(this);
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvBack.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A fixed size suits this list because initData fills it once and it never changes
        // afterwards.
        recyclerView.setHasFixedSize(true);
        final HelpAndFixAdapter adapter = new HelpAndFixAdapter(models);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new HelpAndFixAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectedModel = models.get(position);
                // Matching is by displayed name rather than by position, so reordering the entries
                // keeps each one routed to its own screen.
                if ("在线报修".equals(selectedModel.getName())) {
                    Intent intent = new Intent(HelpAndRepairActivity.this, RepairServiceOnlineActivity.class);
                    startActivity(intent);
                } else if ("报修进度查询".equals(selectedModel.getName())) {
                    Intent intent = new Intent(HelpAndRepairActivity.this, RepairProgessActivity.class);
                    startActivity(intent);
                } else if ("常见问题及解决".equals(selectedModel.getName())) {
                    Intent intent = new Intent(HelpAndRepairActivity.this, FrequentlyAskedQuestionActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
