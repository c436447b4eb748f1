/*
 * Builds the logged-in user's featured-post screen: a toolbar whose back button removes this
 * fragment with a slide animation, and a vertical RecyclerView whose rows are described by a flat
 * list of placeholder User objects. newInstance stores the context and reads the cached user.
 * onCreateView finds the views, sets up the toolbar, then builds the list from that user. The list
 * is a run of sections, each a title row, item rows and a closing description row, ended by one
 * extra row of another type. updateFeaturedPost rebuilds the whole list and a new adapter from the
 * cached user data.
 */
package com.braravia.komaci.fragment_dashboard_profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.adapter.MultiViewTypeAdapter;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FragmentUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;

import java.util.ArrayList;
import java.util.List;

public class ManageFeaturedPostFragment extends BaseFragment
{
    private View view;
    private Context context;

    /**
     * Cached user read once in newInstance. updateFeaturedPost does not change this field; it
     * passes freshly read data straight to compileUserFeaturedPostData.
     */
    private User user;

    private LinearLayout toolbar;
    private RecyclerView featuredPostRecyclerView;

    /**
     * Called on an existing instance but returns a new fragment. The context and user are set as
     * fields, not saved in the Bundle, which stays empty.
     */
    public ManageFeaturedPostFragment newInstance(final Context context)
    {
        Bundle args = new Bundle();
        ManageFeaturedPostFragment fragment = new ManageFeaturedPostFragment();
        fragment.context = context;
        fragment.user = CacheManagerUtil.getInstance().getLoggedInUserData(context);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // INFLATE THE LAYOUT FOR THIS FRAGMENT
        view = inflater.inflate(R.layout.fragment_manage_featured_post, container, false);

        // A fragment the system recreates is built through the no-argument constructor, so these
        // fields are null and the app restarts from the splash screen instead of building the
        // list.
        if(context == null)
        {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        }
        else
        {
            //initialize all components
            initializeComponents();

            //setup toolbar
            setupToolbar();

            //setup featured post recycler view data
            compileUserFeaturedPostData(user);
        }

        return(view);
    }

    //initialize all components
    private void initializeComponents()
    {
        toolbar = view.findViewById(R.id.toolbar);
        featuredPostRecyclerView = view.findViewById(R.id.recyclerView_featured_post);
    }

    //setup toolbar
    private void setupToolbar()
    {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_setting_manage_featured_posts"), R.mipmap.icon_backbutton, new SingleClickListener()
        {
            @Override
            protected void onSingleClick(final View view)
            {
                FragmentUtil.removeFragment(context, ManageFeaturedPostFragment.this, R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    //compile user featured post list
    private void compileUserFeaturedPostData(final User user)
    {
        // Each entry is a placeholder User that carries a view type plus either a title string or
        // an index. The real user is handed to the adapter alongside this list.
        List<User> featuredPostList = new ArrayList<>();
        User postUser;

        //check if user has linked instagram account
        if(user.getSocialMediaLinked().getInstagram() != null)
        {
            //instagram featured post header
            postUser = new User();
            postUser.setRecyclerViewType(537);
            postUser.setTypeTitle(SingletonUtil.getInstance().getStringValue("profile_featured_instagram_posts"));
            featuredPostList.add(postUser);

            //instagram feature post item, two posts per row
            if(user.getInstaFeaturedPostList() != null)
            {
                if(user.getInstaFeaturedPostList().size() > 0)
                {
                    // One row for every two posts, rounding up. For example, 5 posts gives 5 / 2 +
                    // 1 = 3 rows with positions 0, 1 and 2, while 4 posts gives 2 rows.
                    for(int i = 0; i < ((user.getInstaFeaturedPostList().size() % 2 == 0) ? user.getInstaFeaturedPostList().size()/2 : (user.getInstaFeaturedPostList().size()/2) + 1); i++)
                    {
                        postUser = new User();
                        postUser.setRecyclerViewType(533);
                        postUser.setPosition(i);
                        featuredPostList.add(postUser);
                    }
                }
            }

            //empty state instagram post item
            postUser = new User();
            postUser.setRecyclerViewType(538);
            postUser.setTypeTitle(SingletonUtil.getInstance().getStringValue("profile_featured_instagram_posts_add_desc"));
            featuredPostList.add(postUser);
        }

        //blog featured post header
        postUser = new User();
        postUser.setRecyclerViewType(537);
        postUser.setTypeTitle(SingletonUtil.getInstance().getStringValue("profile_featured_blog_posts"));
        featuredPostList.add(postUser);

        //check if user has make any blog featured post
        if(user.getBlogFeaturedPostList() != null)
        {
            if(user.getBlogFeaturedPostList().size() > 0)
            {
                // Blog and award sections get one row per entry, each tagged with its index in the
                // user's list.
                for(int i = 0; i < user.getBlogFeaturedPostList().size(); i++)
                {
                    postUser = new User();
                    postUser.setRecyclerViewType(534);
                    postUser.setPosition(i);
                    featuredPostList.add(postUser);
                }
            }
        }

        //empty state blog post item
        postUser = new User();
        postUser.setRecyclerViewType(538);
        postUser.setTypeTitle(SingletonUtil.getInstance().getStringValue("profile_featured_blog_posts_add_desc"));
        featuredPostList.add(postUser);

        //award featured post header
        postUser = new User();
        postUser.setRecyclerViewType(537);
        postUser.setTypeTitle(SingletonUtil.getInstance().getStringValue("profile_featured_press_media_awards"));
        featuredPostList.add(postUser);

        //check if user has make any award featured post
        if(user.getAwardList() != null)
        {
            if(user.getAwardList().size() > 0)
            {
                for(int i = 0; i < user.getAwardList().size(); i++)
                {
                    postUser = new User();
                    postUser.setRecyclerViewType(535);
                    postUser.setPosition(i);
                    featuredPostList.add(postUser);
                }
            }
        }

        //empty state award post item
        postUser = new User();
        postUser.setRecyclerViewType(538);
        postUser.setTypeTitle(SingletonUtil.getInstance().getStringValue("profile_featured_press_media_awards_add_desc"));
        featuredPostList.add(postUser);

        //insert the divider
        postUser = new User();
        postUser.setRecyclerViewType(536);
        featuredPostList.add(postUser);

        //setup recycler view
        MultiViewTypeAdapter featuredPostRecyclerViewAdapter = new MultiViewTypeAdapter(context, featuredPostList, user, true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        featuredPostRecyclerView.setLayoutManager(linearLayoutManager);
        featuredPostRecyclerView.setItemAnimator(new DefaultItemAnimator());
        featuredPostRecyclerView.setAdapter(featuredPostRecyclerViewAdapter);
    }

    //update featured post list
    public void updateFeaturedPost()
    {
        // Reads the user again from the cache, so changes saved since the screen opened are shown.
        compileUserFeaturedPostData(CacheManagerUtil.getInstance().getLoggedInUserData(context));
    }
}
