/*
 * Shows a map of numbered SiTef options as a RecyclerView list, one text row per entry, and passes
 * the tapped option's key to itemCallBack.
 */
package com.cylenor.fennetra

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cylenor.fennetra.databinding.ItemSitefBinding

class SitefAdapter(
    private val itens: Map<Int, String>,
    private val itemCallBack : (Int) -> Unit
) : RecyclerView.Adapter<SitefAdapter.Holder>() {

    inner class Holder( binding: ItemSitefBinding ) : RecyclerView.ViewHolder(binding.root){
        val txtItem: TextView = binding.sitefItemTextId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(ItemSitefBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Keys are expected to run from 1 to the map size: row 0 shows key 1, the click reports
        // that same key, and a missing key leaves the text null.
        holder.txtItem.text = itens[position+1]
        holder.txtItem.setOnClickListener {
            itemCallBack.invoke(position+1)
        }
    }

    override fun getItemCount(): Int {
        return itens.size
    }

    /* Método utilizado para obter o mapa de opções SiTef sendo exibido */
    fun getItens() : Map<Int, String> {
        return itens
    }
}
