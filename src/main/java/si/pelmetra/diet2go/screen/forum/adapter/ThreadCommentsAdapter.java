/*
 * Fills forum comment rows with the author's nickname, how long ago the comment was posted, its
 * text, a premium badge and a rounded avatar. getView reuses recycled rows through a ViewHolder
 * kept in the view tag, then restyles every field from the current comment so nothing from an
 * earlier comment survives. Avatars are loaded asynchronously by Picasso at one pixel size worked
 * out in the constructor, and taps on the avatar or badge go to the hosting context.
 */
package si.pelmetra.diet2go.screen.forum.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.http.entity.forum.ForumComments;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.RoundedTransformationBuilder;
import si.pelmetra.diet2go.util.time.HumanTime;

public class ThreadCommentsAdapter extends ArrayAdapter<ForumComments.ForumComment> {
    private Context ctx;
    private LayoutInflater inflater;
    private int item_tmpl;
    private ImageOptions options;
    private int w;

    /**
     * getView is overridden and inflates rowResourceId, so pendingResourceId reaches only
     * ArrayAdapter's own view building.
     */
    public ThreadCommentsAdapter(Context ctx, int rowResourceId, int pendingResourceId) {
        super(ctx, pendingResourceId);
        this.item_tmpl = rowResourceId;
        this.ctx = ctx;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.options = MyQuery.getDefaultImageOptions(ctx);
        // Avatar edge in pixels, used both to request the image URL and to resize the result, so
        // the downloaded and displayed sizes match.
        this.w = Converters.dip2px(this.ctx, 50);
    }

    /**
     * Caches the row's child views in its tag so findViewById runs only when a row is first
     * inflated.
     */
    private static class ViewHolder {
        public ImageView img_avatar;
        public View panel_premium;
        public TextView tv_content;
        public TextView tv_nickname;
        public TextView tv_time_ago;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = inflater.inflate(this.item_tmpl, parent, false);
            holder = new ViewHolder();
            holder.tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
            holder.tv_time_ago = (TextView) v.findViewById(R.id.tv_time_ago);
            holder.tv_content = (TextView) v.findViewById(R.id.tv_content);
            holder.img_avatar = (ImageView) v.findViewById(R.id.img_avatar);
            holder.panel_premium = v.findViewById(R.id.panel_premium);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        ForumComments.ForumComment fc = getItem(position);
        holder.tv_nickname.setText(fc.user.nickname);
        // created_at is in seconds
        holder.tv_time_ago.setText(HumanTime.humanReadableString(this.ctx, System.currentTimeMillis() - (fc.created_at * 1000L)));
        // GONE rather than INVISIBLE, so the premium panel takes no space for other users.
        holder.panel_premium.setVisibility(fc.user.is_premium ? View.VISIBLE : View.GONE);
        holder.tv_content.setText(fc.content);
        // Colour and typeface are set in both branches because rows are recycled; without the else
        // a previous comment's colour or bold nickname would stay.
        if (fc.is_mine) {
            holder.tv_nickname.setTextColor(getContext().getResources().getColor(R.color.time_solid));
        } else {
            holder.tv_nickname.setTextColor(getContext().getResources().getColor(R.color.font_color));
        }
        if (fc.is_unread) {
            holder.tv_nickname.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.tv_nickname.setTypeface(Typeface.DEFAULT);
        }
        // Premium users get a time_solid border and others a transparent one of the same 3-dip
        // width, so both kinds of avatar go through the same transformation.
        Transformation trans = new RoundedTransformationBuilder().borderColor(getContext().getResources().getColor(fc.user.is_premium ? R.color.time_solid : R.color.transparent)).borderWidth(Converters.dip2px(getContext(), 3)).cornerRadiusDp(this.w * 2).oval(false).build();
        if (fc.user.hasImage()) {
            String imgUrl = fc.user.getImageUrl(this.w, this.w);
            Picasso.with(getContext()).load(imgUrl).transform(trans).resize(this.w, this.w).into(holder.img_avatar);
        } else {
            // Users without an image get the bundled placeholder with the same transformation and
            // size.
            Picasso.with(getContext()).load(R.drawable.no_profile_image).transform(trans).resize(this.w, this.w).into(holder.img_avatar);
        }
        // clicks are dispatched by name to the hosting context
        AQuery aQuery = new AQuery(holder.img_avatar);
        // The context passed to the constructor must provide avatarClicked for these taps; the
        // premium panel is made clickable so tapping it acts like tapping the avatar.
        aQuery.clicked(this.ctx, "avatarClicked");
        new AQuery(holder.panel_premium).clickable(true).clicked(this.ctx, "avatarClicked");
        return v;
    }
}
