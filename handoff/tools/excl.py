#!/usr/bin/env python3
"""usage: excl.py INBUILD_LIST [COMPILE_LOG]
Writes pom.xml's exclude list and README's "Left out of the build" list: every first-commit file under
src/main/java that is not in INBUILD_LIST. Reasons: /work/tools/reasons.txt ("path<TAB>reason") first, else
derived from COMPILE_LOG (javac output of the whole tree)."""
import re, sys, subprocess, os, collections
os.chdir('/work/main')
first = subprocess.run(['git','ls-tree','-r','--name-only',subprocess.run(['git','rev-list','--max-parents=0','HEAD'],capture_output=True,text=True).stdout.split()[-1]],capture_output=True,text=True).stdout.split()
first = set(p for p in first if p.startswith('src/main/java/') and p.endswith('.java'))
for root in ('src/main/java', 'stubs/main/java'):
    for d, _, fs in os.walk(root):
        first.update(os.path.join(d, f) for f in fs if f.endswith('.java'))
first = sorted(first)
inb = set(l.strip() for l in open(sys.argv[1]) if l.strip())
excl = sorted(p for p in first if p not in inb and os.path.exists(p))
reasons = {}
if os.path.exists('/work/tools/reasons.txt'):
    for l in open('/work/tools/reasons.txt'):
        if '\t' in l:
            a,b = l.rstrip('\n').split('\t',1); reasons[a]=b
auto = collections.defaultdict(list)
if len(sys.argv) > 2:
    lines = open(sys.argv[2]).read().split('\n')
    for i,l in enumerate(lines):
        m = re.match(r'((?:src|stubs)/main/java/\S+\.java):\d+: error: (.*)', l)
        if not m: continue
        f, msg = m.groups()
        if msg.startswith('cannot find symbol'):
            for j in range(i+1, min(i+4, len(lines))):
                s = re.match(r'\s*symbol:\s+(class|variable|method)\s+(\S+)', lines[j])
                if s:
                    name = s.group(2).split('(')[0]
                    what = 'missing class ' + name if s.group(1)=='class' else 'missing member ' + name
                    if what not in auto[f]: auto[f].append(what)
                    break
        elif msg.startswith('package ') and 'does not exist' in msg:
            w = 'missing package ' + msg.split()[1]
            if w not in auto[f]: auto[f].append(w)
        else:
            w = 'compile errors against its callees (' + msg[:60].replace('|','/') + ')'
            if not any(x.startswith('compile errors') for x in auto[f]): auto[f].append(w)
def strip(p):
    return p.split('/java/', 1)[1]
goodtext = ''.join(open(g, encoding='utf-8', errors='replace').read() for g in inb if os.path.exists(g))
def used(p):
    return re.search(r'\b' + re.escape(os.path.basename(p)[:-5]) + r'\b', goodtext) is not None
def reason(p):
    if p in reasons: return reasons[p]
    a = auto.get(p)
    what = ', '.join(a[:4]) + (' ...' if len(a) > 4 else '') if a else ''
    if not used(p):
        return 'nothing in the build uses it' + ('; it does not compile: ' + what if a else ', and it needs files that are left out')
    if not a: return 'needs files that are left out of the build'
    return 'does not compile yet: ' + what
pom = open('pom.xml').read()
body = ''.join('            <exclude>%s</exclude>\n' % strip(p) for p in excl)
pom = re.sub(r'(<!-- EXCLUDES-BEGIN -->\n).*?(\s*<!-- EXCLUDES-END -->)', lambda m: m.group(1) + body.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml','w').write(pom)
rd = open('README.md').read()
lst = ''.join('- `%s`: %s\n' % (strip(p), reason(p)) for p in excl)
rd = re.sub(r'(<!-- LEFT-OUT-BEGIN -->\n).*?(<!-- LEFT-OUT-END -->)', lambda m: m.group(1) + lst + m.group(2), rd, flags=re.S)
open('README.md','w').write(rd)
print(len(excl), 'excluded;', len(first)-len(excl), 'first-commit files in the build')
