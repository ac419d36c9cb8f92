/*
 * Runnable that deletes one FileAdapter row's document on the server by passing the row's "userid"
 * and "id" values to deleteDoc.
 */
package com.brabevia.kmeditor.pkgproject.adapter;

class DeleteTask implements Runnable {
    final FileAdapter adapter;
    final int position;

    DeleteTask(FileAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void run() {
        adapter.deleteDoc(
                adapter.items.get(position).get("userid").toString(),
                adapter.items.get(position).get("id").toString()
        );
    }
}
