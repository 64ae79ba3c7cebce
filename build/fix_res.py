#!/usr/bin/env python3
"""Rewrites aapt2-only forms in unpacked library res folders so that Debian's old aapt reads them:
<id name="x"/> becomes <item type="id" name="x"/>, <macro> values replace their @macro/ uses, and
a format given again to an android: attribute in a declare-styleable is dropped, a fractional dimen is
written as an item, and layouts may name an id before the line that declares it."""
import os, re, sys

for res in sys.argv[1:]:
    files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
    texts = {p: open(p, encoding='utf-8').read() for p in files}
    macros = {}
    for p, t in texts.items():
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t):
            macros[m.group(1)] = m.group(2).strip()
    def expand(v):
        while v.startswith('@macro/'):
            v = macros[v[7:]]
        return v
    for p, t in texts.items():
        n = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', t)
        n = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', n)
        n = re.sub(r'@macro/[A-Za-z0-9_.]+', lambda m: expand(m.group(0)), n)
        n = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', n)
        n = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', n)
        if os.sep + 'layout' in p:  # aapt2 allows an @id/ before its @+id/
            n = n.replace('="@id/', '="@+id/')
        if n != t:
            open(p, 'w', encoding='utf-8').write(n)
