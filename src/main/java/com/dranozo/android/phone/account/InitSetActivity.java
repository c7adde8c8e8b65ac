/*
 * Runs a first-run setup screen where the user chooses starter tags and a default view, and turns
 * those choices into SQL strings. Tapping OK makes buildTagList gather INSERT statements for tags,
 * tag-thing links and "myToday" group links, followed by two tbClientConfig UPDATEs. It hands the
 * list to DefaultDataInitializer.initData, runs ConfigCenter.initConfig, sets the app's init-set
 * flag to false and finishes. onClick ties each of the study, work and life boxes to its "today"
 * companion: unchecking a parent unchecks and disables that companion.
 */
package com.dranozo.android.phone.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.DefaultDataInitializer;

import java.util.ArrayList;
import java.util.List;

public class InitSetActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Parent tag boxes; they are kept as fields because onClick, buildTagList and
     * buildShortMenuSql all read them.
     */
    private CheckBox studyBox;
    private CheckBox workBox;
    private CheckBox lifeBox;

    /**
     * "Today" companions whose checked and enabled state onClick drives from the matching parent
     * box.
     */
    private CheckBox studyTodayBox;
    private CheckBox workTodayBox;
    private CheckBox lifeTodayBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.init_set_activity);

        findViewById(R.id.btn_ok).setOnClickListener(this);

        lifeBox = (CheckBox) findViewById(R.id.chk_life);
        studyBox = (CheckBox) findViewById(R.id.chk_study);
        workBox = (CheckBox) findViewById(R.id.chk_work);

        studyTodayBox = (CheckBox) findViewById(R.id.chk_studyToday);
        workTodayBox = (CheckBox) findViewById(R.id.chk_workToday);
        lifeTodayBox = (CheckBox) findViewById(R.id.chk_lifeToday);

        // Only the three parent boxes get this listener; the today boxes and the other tag boxes
        // are just read when OK is tapped.
        workBox.setOnClickListener(this);
        studyBox.setOnClickListener(this);
        lifeBox.setOnClickListener(this);

        // Preselects the "today" radio, which matches the fallback in buildDefaultParamSql when
        // neither "this week" nor "myToday" is chosen.
        RadioButton rbtnToday=(RadioButton)findViewById(R.id.rbtn_today);
        rbtnToday.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                saveInitData();
                break;
            case R.id.chk_study:
                // The companion is unchecked before it is disabled, so a disabled box cannot stay
                // checked with a stale value.
                if (!studyBox.isChecked()) {
                    studyTodayBox.setChecked(false);
                }
                studyTodayBox.setEnabled(studyBox.isChecked());
                break;
            case R.id.chk_work:
                if (!workBox.isChecked()) {
                    workTodayBox.setChecked(false);
                }
                workTodayBox.setEnabled(workBox.isChecked());
                break;
            case R.id.chk_life:
                if (!lifeBox.isChecked()) {
                    lifeTodayBox.setChecked(false);
                }
                lifeTodayBox.setEnabled(lifeBox.isChecked());
                break;
        }
    }

    private void saveInitData() {
        // Disabling OK first keeps a second tap from running initData and initConfig again before
        // finish() takes effect.
        findViewById(R.id.btn_ok).setEnabled(false);
        // The statements are built from the current checkbox state and passed in list order to the
        // initializer, before the config step runs.
        List<String> tagList=buildTagList();
        DefaultDataInitializer initializer=new DefaultDataInitializer();
        initializer.initData(this,tagList);

        ConfigCenter config=new ConfigCenter();
        config.initConfig(this);

        // The flag is set only after both init calls have returned, so a failure in either one
        // leaves it unchanged.
        AThinkThingApp.setNeedInitSet(this,false);
        finish();
    }

    private List<String> buildTagList(){
        // Order matters: each tag's INSERT comes before the link rows that name it. For example,
        // study plus studyToday yields three statements: study, studyToday, then the myToday link.
        List<String> sqlList=new ArrayList<>();
        if (studyBox.isChecked())
        {
            sqlList.add(insertTagSql("study", getString(R.string.study), 50));
            if (studyTodayBox.isChecked()){
                // The expression combines two TagId conditions with "and", and its text is written
                // into the Expression column as it stands.
                sqlList.add(insertTagWithExpressionSql("studyToday",getString(R.string.studyToday),"TagId=\"study\" and TagId=\"today\"",65));
                sqlList.add(insertTagGroupLinkSql("studyToday",30));
            }
        }

        if (workBox.isChecked()) {
            sqlList.add(insertTagSql("work", getString(R.string.work), 55));
            if (workTodayBox.isChecked()) {
                sqlList.add(insertTagWithExpressionSql("workToday",getString(R.string.workToday),"TagId=\"work\" and TagId=\"today\"",66));
                sqlList.add(insertTagGroupLinkSql("workToday",20));
            }
        }

        if (lifeBox.isChecked())
        {
            sqlList.add(insertTagSql("life", getString(R.string.life), 60));

            // Choosing life also writes four tbTagThing rows that tie the life tag to fixed thing
            // ids.
            sqlList.add(insertTagThingSql("life", "myideal"));
            sqlList.add(insertTagThingSql("life", "mygoal"));
            sqlList.add(insertTagThingSql("life", "mywent"));
            sqlList.add(insertTagThingSql("life", "myquest"));
            if (lifeTodayBox.isChecked()) {
                sqlList.add(insertTagWithExpressionSql("lifeToday",getString(R.string.lifeToday),"TagId=\"life\" and TagId=\"today\"",70));
                sqlList.add(insertTagGroupLinkSql("lifeToday",40));
            }
        }

        // These boxes are looked up on each call rather than cached, because only this method and
        // buildShortMenuSql read them.
        if (((CheckBox)findViewById(R.id.chk_interest)).isChecked())
        {
            sqlList.add(insertTagSql("interest", getString(R.string.interest), 100));
        }

        if (((CheckBox)findViewById(R.id.chk_read)).isChecked())
        {
            sqlList.add(insertTagSql("read", getString(R.string.read), 110));
        }

        if (((CheckBox)findViewById(R.id.chk_toRead)).isChecked())
        {
            sqlList.add(insertTagSql("toRead", getString(R.string.toRead), 120));
        }

        if (((CheckBox)findViewById(R.id.chk_notice)).isChecked())
        {
            sqlList.add(insertTagSql("notice", getString(R.string.notice), 130));
            sqlList.add(insertTagGroupLinkSql("notice",90));
        }

        if (((CheckBox)findViewById(R.id.chk_tobuy)).isChecked())
        {
            sqlList.add(insertTagSql("tobuy", getString(R.string.tobuy), 140));
        }

        if (((CheckBox)findViewById(R.id.chk_level45)).isChecked())
        {
            sqlList.add(insertTagWithExpressionSql("level45", getString(R.string.level45), "Prority=\"4~5\"", 150));
        }

        // The two UPDATEs are appended whatever the selection, so the list holds at least two
        // statements.
        sqlList.add(buildDefaultParamSql());
        sqlList.add(buildShortMenuSql());
        return sqlList;
    }

    /**
     * Trace: if "this week" is checked, CValue becomes "type=Tag;factor=thisweek;". If "myToday"
     * is checked, it becomes "type=TagGroup;factor=myToday;". Otherwise it stays
     * "type=Tag;factor=today;".
     */
    private String buildDefaultParamSql(){
        String type="Tag";
        String factor="today";
        RadioButton rbtnThisWeek=(RadioButton)findViewById(R.id.rbtn_thisweek);
        if (rbtnThisWeek.isChecked()){
            factor="thisweek";
        } else {
            RadioButton rbtnMyToday=(RadioButton)findViewById(R.id.rbtn_myToday);
            if (rbtnMyToday.isChecked()){
                factor="myToday";
                type="TagGroup";
            }
        }
        return "UPDATE [tbClientConfig] SET CValue='type="+type+";factor="+factor+";' WHERE CKey='DefaultThingsParam';";
    }

    /**
     * Each extra entry starts with "&" so it joins onto the default value, which ends with ";".
     * With notice and work checked, "&type=Tag;factor=notice;&type=Tag;factor=work;" is appended
     * in that fixed order.
     */
    private String buildShortMenuSql(){
        StringBuilder shortMenuSb=new StringBuilder();
        if (((CheckBox)findViewById(R.id.chk_notice)).isChecked()){
            shortMenuSb.append("&type=Tag;factor=notice;");
        }
        if (workBox.isChecked()){
            shortMenuSb.append("&type=Tag;factor=work;");
        }
        if (studyBox.isChecked()){
            shortMenuSb.append("&type=Tag;factor=study;");
        }
        if (lifeBox.isChecked()){
            shortMenuSb.append("&type=Tag;factor=life;");
        }
        String shortMenuDefValue="type=Tag;factor=today;&type=Tag;factor=tomorrow;&type=Tag;factor=thisweek;&type=TagGroup;factor=myToday;";
        shortMenuDefValue+=shortMenuSb.toString();
        String shortMenuSql="UPDATE [tbClientConfig] SET CValue='"+shortMenuDefValue+"'  WHERE CKey='ThingsShortMenu';";
        return shortMenuSql;
    }

    /**
     * Builds a top-level tag row with ParentId '0', Status 0, expression General="", an empty
     * Remark, and the same fixed timestamp for LastModify and CreateTime.
     */
    private String insertTagSql(String tagId, String name, int sortNumber) {
        String createTime = "2017-01-01T00:00:00";
        return "INSERT INTO [tbTag] ([TagId], [ParentId], [Name], [Expression], [Status], [SortNumber], [Remark], [LastModify], [CreateTime]) VALUES ('"
                + tagId + "', '0', '" + name + "', 'General=\"\"', 0, " + sortNumber
                + ", '', '" + createTime + "', '" + createTime + "');";
    }

    /**
     * Same row shape as insertTagSql, except the caller supplies the Expression text.
     */
    private String insertTagWithExpressionSql(String tagId, String name, String expression, int sortNumber) {
        String createTime = "2017-01-01T00:00:00";
        return "INSERT INTO [tbTag] ([TagId], [ParentId], [Name], [Expression], [Status], [SortNumber], [Remark], [LastModify], [CreateTime]) VALUES ('"
                + tagId + "', '0', '" + name + "', '" + expression + "', 0, " + sortNumber
                + ", '', '" + createTime + "', '" + createTime + "');";
    }

    // Links a tag into the "myToday" tag group
    private String insertTagGroupLinkSql(String tagId, int sortNumber) {
        String createTime = "2016-01-01T00:00:00";
        // GroupId is fixed; in buildTagList the callers pass the three "Today" tags and notice.
        return "INSERT INTO [tbTagLinkTagGroup] ([GroupId], [TagId], [SortNumber], [LastModify], [CreateTime]) VALUES ('myToday', '"
                + tagId + "', " + sortNumber + ", '" + createTime + "', '" + createTime + "');";
    }

    /**
     * The parameters come in as tagId then thingId, but the VALUES list writes ThingId first.
     */
    private String insertTagThingSql(String tagId, String thingId) {
        String createTime = "2016-01-01T00:00:00";
        return "INSERT INTO [tbTagThing] ([ThingId], [TagId], [LastModify], [CreateTime]) VALUES ('" + thingId + "', '" + tagId
                + "', '" + createTime + "', '" + createTime + "');";
    }
}
