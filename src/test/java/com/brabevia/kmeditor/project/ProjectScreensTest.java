package com.brabevia.kmeditor.project;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.myproject.AddNewLabelActivity;
import com.brabevia.kmeditor.myproject.AddNewProjectActivity;
import com.brabevia.kmeditor.myproject.AddNewVersionActivity;
import com.brabevia.kmeditor.myproject.AddProjectFileActivity;
import com.brabevia.kmeditor.myproject.EditLabelActivity;
import com.brabevia.kmeditor.myproject.EditProjectActivity;
import com.brabevia.kmeditor.myproject.ProjectFileActivity;
import com.brabevia.kmeditor.myproject.ProjectLabelActivity;
import com.brabevia.kmeditor.myproject.ProjectMouldActivity;
import com.brabevia.kmeditor.myproject.UpProjectMouldActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectScreensTest {

    /** The older project screens, which nothing in the program opens any more, still open. */
    @Test
    public void olderProjectScreensOpen() {
        Class<?>[] screens = {ProjectGroupAlistActivity.class, ProjectGroupDetailActivity.class, ProjectAlistActivity.class,
                ProjectDetailActivity.class, ProjectItemAlistActivity.class, ProjectItemDetailActivity.class,
                AddNewLabelActivity.class, AddNewProjectActivity.class, AddNewVersionActivity.class, AddProjectFileActivity.class,
                EditLabelActivity.class, EditProjectActivity.class, ProjectFileActivity.class, ProjectLabelActivity.class,
                ProjectMouldActivity.class, UpProjectMouldActivity.class};
        AppConfig.initRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        ModelDatabase.init(RuntimeEnvironment.getApplication());
        ModelDatabase.getDatabase();
        for (Class<?> screen : screens) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("PROJECTGROUPID", "g1").putExtra("PROJECTID", "p1").putExtra("PROJECTITEMID", "i1").putExtra("lableType", "手机");
            @SuppressWarnings("unchecked")
            Activity act = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
            assertNotNull(screen.getSimpleName(), act.getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }
}
