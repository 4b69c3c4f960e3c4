// Stand-in for io.realm.RealmViewHolder (Realm adapter add-on): a plain RecyclerView view holder.
package io.realm;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RealmViewHolder extends RecyclerView.ViewHolder {

    public RealmViewHolder(View itemView) {
        super(itemView);
    }
}
