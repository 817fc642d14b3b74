package com.dormevel.discounts.screens.account

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dormevel.discounts.R
import com.dormevel.discounts.model.Account

/**
 * Lists Account rows; a tap moves the selection highlight to that row before clickListener
 * receives the Account.
 */
class AccountAdapter(private val accountItemList: ArrayList<Account>,
                     private val clickListener: (Account) -> Unit) : RecyclerView.Adapter<AccountAdapter.ViewHolder>()
{
    // Keep track of the selected item
    private var selectedPosition = RecyclerView.NO_POSITION
    /**
     * Create view for Account item
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.account_view_item_layout, parent, false))
    }

    /**
     * Update view of the account
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(accountItemList[position],clickListener)
        //Mark the selected item
        holder.itemView.isSelected = selectedPosition == position
    }

    /**
     * get item count in the account
     */
    override fun getItemCount(): Int {
        return accountItemList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /*
          Bind view with data
         */
        fun bind(account: Account, clickListener: (Account) -> Unit) {
            val title: TextView = itemView.findViewById(R.id.accountItemTitle)
            title.text = account.title
            val icon:ImageView = itemView.findViewById(R.id.accoutItemIcon)
            icon.setBackgroundResource(account.iconResId)
            itemView.setOnClickListener { onClick(adapterPosition,account,clickListener) }
        }
        /**
         * Item click: moves the selection to the clicked item and passes the account to the callback
         */
        fun onClick(adapterPosition: Int,account: Account,clickListener: (Account) -> Unit) {
            // A holder that is being removed or not yet laid out has NO_POSITION, so such taps are
            // ignored.
            if(this.adapterPosition == RecyclerView.NO_POSITION) return
            // Rebind the previously selected row so its highlight goes, then the new row so it
            // gets the highlight.
            notifyItemChanged(selectedPosition)
            selectedPosition = adapterPosition
            notifyItemChanged(selectedPosition)
            clickListener(account)
        }
    }

    /**
     * NO_POSITION means no row is selected; a full rebind removes the highlight from whichever row had it.
     */
    fun clearSelection(){
        selectedPosition=RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }
}
