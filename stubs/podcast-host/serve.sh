#!/usr/bin/env bash
# Stand-in podcast host: serves this folder's RSS feeds (Podcast2812x.xml) and their episodes' audio
# files (audio/) on http://127.0.0.1:8125 with python3's http.server. A missing path answers 404 with
# an HTML error page. Runs in the foreground; `serve.sh &` starts it in the background.
cd "$(dirname "$0")" && exec python3 -m http.server 8125 --bind 127.0.0.1
